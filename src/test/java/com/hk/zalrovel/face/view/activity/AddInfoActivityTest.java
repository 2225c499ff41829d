package com.hk.zalrovel.face.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.bundle.SerializableMap;
import com.hk.zalrovel.face.helper.MyDatabaseHelper;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddInfoActivityTest extends MemberScreenTest {

    private AddInfoActivity activity;

    private AddInfoActivity open() {
        activity = open(AddInfoActivity.class, new Intent(app, AddInfoActivity.class));
        return activity;
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void save() {
        click(activity.findViewById(R.id.btn_save));
    }

    /** The face screen this one hands over to. */
    private Intent faceScreen() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterFaceActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return started;
    }

    private void waitFinishing() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void wheels(View v, List<NumberPicker> into) {
        if (v instanceof NumberPicker) into.add((NumberPicker) v);
        else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) wheels(((ViewGroup) v).getChildAt(i), into);
        }
    }

    /** Turns the birthday picker's wheels to that day and confirms. */
    private void pickBirthday(int year, int month, int day) {
        click(activity.findViewById(R.id.choice_birthday));
        Dialog picker = ShadowDialog.getLatestDialog();
        View root = picker.getWindow().getDecorView();
        List<NumberPicker> w = new ArrayList<>();
        wheels(root, w);
        // The year wheel runs from 1970.
        w.get(0).setValue(year - 1970);
        w.get(1).setValue(month - 1);
        w.get(2).setValue(day - 1);
        click(find(root, "确定"));
    }

    @Test
    public void unboundStudentIsStoredInTableUserThenTheFaceIsTaken() throws Exception {
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.choice_label).getVisibility());
        click(activity.findViewById(R.id.student));
        type(R.id.edit_stu_name, " 小明 ");
        click(activity.findViewById(R.id.girl));
        pickBirthday(2018, 5, 20);
        assertEquals("2018-05-20", ((TextView) activity.findViewById(R.id.text_birthday)).getText().toString());
        save();

        Intent face = faceScreen();
        assertEquals(1, face.getIntExtra("id", 0));
        assertEquals(1, face.getIntExtra("type", 0));
        Cursor c = new MyDatabaseHelper(app, "faceinfo.db", null, 3).getReadableDatabase()
                .rawQuery("select uid, name, gander, birthday, type, face from user", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("1|小明|女|2018-05-20|1|1", c.getInt(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|"
                + c.getString(3) + "|" + c.getInt(4) + "|" + c.getInt(5));
        c.close();
    }

    @Test
    public void unboundStaffMemberIsStoredWithTheAdminSwitch() throws Exception {
        open();
        click(activity.findViewById(R.id.person));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_manager).getVisibility());
        type(R.id.edit_sta_name, "王老师");
        type(R.id.edit_phone, "13900000002");
        ((Switch) activity.findViewById(R.id.person_switch)).setChecked(true);
        save();

        Intent face = faceScreen();
        assertEquals("王老师", face.getStringExtra("name"));
        assertEquals(2, face.getIntExtra("type", 0));
        Cursor c = new MyDatabaseHelper(app, "faceinfo.db", null, 3).getReadableDatabase()
                .rawQuery("select name, mobile, isManager, type, face from user", null);
        c.moveToFirst();
        assertEquals("王老师|13900000002|1|2|1", c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|"
                + c.getInt(3) + "|" + c.getInt(4));
        c.close();
    }

    @Test
    public void emptyFieldsAreRefusedWithTheirToast() throws Exception {
        open();
        save();
        assertEquals("请选择身份", ShadowToast.getTextOfLatestToast());
        click(activity.findViewById(R.id.student));
        type(R.id.edit_stu_name, "  ");
        save();
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        type(R.id.edit_stu_name, "小明");
        save();
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
        click(activity.findViewById(R.id.person));
        type(R.id.edit_sta_name, "王老师");
        save();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void boundStudentIsRegisteredOnTheServerWithTheChosenTags() throws Exception {
        JSONObject re = bindDevice("星光幼儿园", "13800000001");
        String token = SharedPrefrenceUtil.getString(app, "token", "");
        int big = call("/tencent/student-tag/createForApp", "corpId", re.getString("qycorpId"), "tagName", "大班",
                "token", token).getJSONObject("data").getInt("id");
        int art = call("/tencent/student-tag/createForApp", "corpId", re.getString("qycorpId"), "tagName", "美术",
                "token", token).getJSONObject("data").getInt("id");
        open();
        click(activity.findViewById(R.id.student));
        type(R.id.edit_stu_name, "小明");
        click(activity.findViewById(R.id.boy));

        click(activity.findViewById(R.id.choice_label));
        Intent toLabels = shadowOf(activity).getNextStartedActivity();
        assertEquals(LabelActivity.class.getName(), toLabels.getComponent().getClassName());
        assertEquals(1, toLabels.getIntExtra("type", 0));
        // What LabelActivity (type 1) answers when the user has chosen two tags.
        Map<Integer, String> chosen = new HashMap<>();
        chosen.put(big, "大班");
        chosen.put(art, "美术");
        SerializableMap map = new SerializableMap();
        map.setMap(chosen);
        shadowOf(activity).receiveResult(toLabels, 100, new Intent().putExtra("label", map));
        frames();
        RecyclerView tags = activity.findViewById(R.id.recycler);
        assertEquals(View.VISIBLE, tags.getVisibility());
        assertEquals(2, tags.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.text_label).getVisibility());

        save();
        waitFinishing();
        Intent face = faceScreen();
        assertEquals("小明", face.getStringExtra("name"));
        assertEquals(1, face.getIntExtra("type", 0));
        JSONObject student = member("/tencent/student/details", "studentId", face.getIntExtra("id", 0));
        assertEquals(1, student.getInt("gender"));
        JSONArray saved = student.getJSONArray("tags");
        assertEquals(2, saved.length());
    }

    @Test
    public void boundStaffMemberIsRegisteredOnTheServerAsAdmin() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        open();
        click(activity.findViewById(R.id.person));
        type(R.id.edit_sta_name, "王老师");
        type(R.id.edit_phone, "13900000002");
        ((Switch) activity.findViewById(R.id.person_switch)).setChecked(true);
        save();
        waitFinishing();
        Intent face = faceScreen();
        assertEquals(2, face.getIntExtra("type", 0));
        assertEquals(1, face.getIntExtra("isManager", 0));
        assertEquals(1, member("/tencent/qyUser/details", "id", face.getIntExtra("id", 0)).getInt("isAdministrator"));
    }

    @Test
    public void weChatBoundCompanyHasNoAdminSwitch() throws Exception {
        JSONObject re = bindDevice("星光幼儿园", "13800000001");
        re = call("/stub/bindWx", "qycorpId", re.getString("qycorpId"), "corpId", "wwcorp01").getJSONObject("data");
        SharedPrefrenceUtil.putString(app, "re", re.toString());
        open();
        click(activity.findViewById(R.id.person));
        assertEquals(View.GONE, activity.findViewById(R.id.view_manager).getVisibility());
    }

    @Test
    public void existingMemberShowsTheServersMessage() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        open();
        click(activity.findViewById(R.id.person));
        type(R.id.edit_sta_name, "张三");
        type(R.id.edit_phone, "13800000001");
        save();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "该手机号已存在".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void expiredLoginClosesThisAndTheMemberList() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        FaceInfoActivity list = open(FaceInfoActivity.class, new Intent(app, FaceInfoActivity.class));
        settle();
        SharedPrefrenceUtil.putString(app, "token", "expired");
        open();
        click(activity.findViewById(R.id.student));
        type(R.id.edit_stu_name, "小明");
        click(activity.findViewById(R.id.boy));
        save();
        Dialog d = waitDialog("登录已失效，请重新登录");
        click(d.findViewById(R.id.submit));
        assertTrue(activity.isFinishing());
        assertTrue(list.isFinishing());
    }
}
