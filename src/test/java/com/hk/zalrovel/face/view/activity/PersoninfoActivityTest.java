package com.hk.zalrovel.face.view.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.common.PayEvent;
import com.hk.zalrovel.face.helper.MyDatabaseHelper;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PersoninfoActivityTest extends MemberScreenTest {

    private PersoninfoActivity activity;

    /** As the member list opens it for a staff row. */
    private PersoninfoActivity open(int id, int userId) {
        Intent intent = new Intent(app, PersoninfoActivity.class).putExtra("id", id).putExtra("userId", userId);
        activity = open(PersoninfoActivity.class, intent);
        return activity;
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitShown(final int id, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(shown(id));
            }
        });
    }

    private JSONObject addStaff(String name, String mobile) throws Exception {
        return call("/tencent/student/addStudentOruser", "imei", IMEI, "token", SharedPrefrenceUtil.getString(app, "token", ""),
                "type", "2", "realname", name, "mobile", mobile, "isManager", "2").getJSONObject("data");
    }

    private void localRow(int uid, String name, int isManager) {
        SQLiteDatabase db = new MyDatabaseHelper(app, "faceinfo.db", null, 3).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("uid", uid);
        row.put("name", name);
        row.put("mobile", "13900000002");
        row.put("isManager", isManager);
        row.put("type", 2);
        row.put("face", 1);
        db.insert("user", null, row);
        db.close();
    }

    private int localIsManager() {
        Cursor c = new MyDatabaseHelper(app, "faceinfo.db", null, 3).getReadableDatabase()
                .rawQuery("select isManager from user", null);
        c.moveToFirst();
        int v = c.getInt(0);
        c.close();
        return v;
    }

    @Test
    public void loggedInAdminIsShownWithBadgeAndWatermarkedPhotoButCannotDeleteThemself() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        SharedPrefrenceUtil.putInt(app, "uid", 1);
        giveFace(2, 1);
        open(1, 1001);
        waitShown(R.id.name, "管理员");
        assertEquals("管", shown(R.id.avatar));
        assertEquals("13800000001", shown(R.id.phone));
        assertEquals("老师", shown(R.id.person));
        assertEquals("已录入", shown(R.id.status));
        assertEquals("解除管理员", shown(R.id.remove));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_admin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.delete).getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.water_mark).getVisibility() == View.VISIBLE;
            }
        });
        click(activity.findViewById(R.id.img_face));
        assertEquals("管理员0001", watermark(ShadowDialog.getLatestDialog()));

        // The company's only admin keeps the role.
        click(activity.findViewById(R.id.remove));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "至少保留一名管理员".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("解除管理员", shown(R.id.remove));
    }

    @Test
    public void adminRoleIsGivenAndTakenOnTheServer() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        JSONObject wang = addStaff("王老师", "13900000002");
        localRow(wang.getInt("id"), "王老师", 2);
        open(wang.getInt("id"), wang.getInt("userId"));
        waitShown(R.id.remove, "设置为管理员");
        assertEquals(View.GONE, activity.findViewById(R.id.img_admin).getVisibility());

        click(activity.findViewById(R.id.remove));
        waitDialog("设置管理员成功");
        assertEquals("解除管理员", shown(R.id.remove));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_admin).getVisibility());
        assertEquals(1, member("/tencent/qyUser/details", "id", wang.getInt("id")).getInt("isAdministrator"));
        assertEquals(1, localIsManager());

        click(ShadowDialog.getLatestDialog().findViewById(R.id.submit));
        click(activity.findViewById(R.id.remove));
        waitDialog("解除管理员成功");
        assertEquals("设置为管理员", shown(R.id.remove));
        assertEquals(View.GONE, activity.findViewById(R.id.img_admin).getVisibility());
        assertEquals(2, member("/tencent/qyUser/details", "id", wang.getInt("id")).getInt("isAdministrator"));
        assertEquals(2, localIsManager());
    }

    @Test
    public void renameChangesTheNameOnTheServer() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        int id = addStaff("王老师", "13900000002").getInt("id");
        open(id, 0);
        waitShown(R.id.name, "王老师");
        click(activity.findViewById(R.id.name));
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_name)).setText("王芳");
        click(edit.findViewById(R.id.submit));
        waitShown(R.id.name, "王芳");
        assertEquals("王", shown(R.id.avatar));
        assertEquals("王芳", member("/tencent/qyUser/details", "id", id).getString("name"));
    }

    @Test
    public void deleteRemovesTheTeacherOnTheServerAndTheirFaceFiles() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        final int id = addStaff("王老师", "13900000002").getInt("id");
        localRow(id, "王老师", 2);
        File feature = new File(app.getExternalFilesDir("face"), "register/features/2_" + id);
        feature.getParentFile().mkdirs();
        feature.createNewFile();
        open(id, 0);
        waitShown(R.id.name, "王老师");
        click(activity.findViewById(R.id.delete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("您确定要删除该老师？", text(confirm, R.id.content));
        click(confirm.findViewById(R.id.submit));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("成员不存在", call("/tencent/qyUser/details", "id", String.valueOf(id),
                "token", SharedPrefrenceUtil.getString(app, "token", "")).getString("msg"));
        assertEquals(0, new MyDatabaseHelper(app, "faceinfo.db", null, 3).getReadableDatabase()
                .rawQuery("select * from user", null).getCount());
        assertFalse(feature.exists());
    }

    @Test
    public void faceUploadStartsTheFaceScreenOrPastTheLimitAsksToPay() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        SharedPrefrenceUtil.putInt(app, "uid", 1);
        for (int i = 1; i <= 8; i++) addStaff("老师" + i, "1390000001" + i);
        int last = addStaff("王老师", "13900000002").getInt("id");
        installWeChat();

        open(last, 0);
        waitShown(R.id.name, "王老师");
        assertEquals("上传人脸信息", shown(R.id.reset));
        click(activity.findViewById(R.id.reset));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.pay_btn) != null;
            }
        });
        Dialog pay = ShadowDialog.getLatestDialog();
        ((CheckBox) pay.findViewById(R.id.check)).setChecked(true);
        click(pay.findViewById(R.id.pay_btn));
        waitPayRequest();
        // WeChat says paid, but the server has no payment for the order.
        EventBus.getDefault().post(new PayEvent(0));
        waitDialog("支付失败");
        EventBus.getDefault().post(new PayEvent(-1));
        waitDialog("支付失败！");

        giveFace(2, 1);
        open(1, 1001);
        waitShown(R.id.reset, "重新上传人脸信息");
        click(activity.findViewById(R.id.reset));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent face = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterFaceActivity.class.getName(), face.getComponent().getClassName());
        assertEquals(1, face.getIntExtra("id", 0));
        assertEquals("管理员", face.getStringExtra("name"));
        assertEquals(2, face.getIntExtra("type", 0));
        assertEquals(1, face.getIntExtra("isManager", 0));
    }

    @Test
    public void unboundTeacherComesFromTableUser() throws Exception {
        localRow(1, "李老师", 2);
        open(0, 0);
        assertEquals("李老师", shown(R.id.name));
        assertEquals("13900000002", shown(R.id.phone));
        assertEquals("未录入", shown(R.id.status));
        assertEquals("设置为管理员", shown(R.id.remove));

        click(activity.findViewById(R.id.remove));
        assertEquals("设置管理员成功", text(ShadowDialog.getLatestDialog(), R.id.content));
        assertEquals(1, localIsManager());
        assertEquals("解除管理员", shown(R.id.remove));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_admin).getVisibility());

        click(activity.findViewById(R.id.reset));
        Intent face = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterFaceActivity.class.getName(), face.getComponent().getClassName());
        assertEquals("李老师", face.getStringExtra("name"));
        assertEquals(2, face.getIntExtra("type", 0));

        click(activity.findViewById(R.id.delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.submit));
        assertTrue(activity.isFinishing());
        assertEquals(0, new MyDatabaseHelper(app, "faceinfo.db", null, 3).getReadableDatabase()
                .rawQuery("select * from user", null).getCount());
    }

    @Test
    public void weChatBoundCompanyHasNoAdminToggle() throws Exception {
        JSONObject re = bindDevice("星光幼儿园", "13800000001");
        re = call("/stub/bindWx", "qycorpId", re.getString("qycorpId"), "corpId", "wwcorp01").getJSONObject("data");
        SharedPrefrenceUtil.putString(app, "re", re.toString());
        open(1, 1001);
        assertEquals(View.GONE, activity.findViewById(R.id.remove).getVisibility());
    }

    @Test
    public void expiredLoginClosesThisAndTheMemberList() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        FaceInfoActivity list = open(FaceInfoActivity.class, new Intent(app, FaceInfoActivity.class));
        settle();
        SharedPrefrenceUtil.putString(app, "token", "expired");
        open(1, 1001);
        Dialog d = waitDialog("登录已失效，请重新登录");
        click(d.findViewById(R.id.submit));
        assertTrue(activity.isFinishing());
        assertTrue(list.isFinishing());
    }
}
