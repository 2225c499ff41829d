/*
 * Tests SettingActivity, which is opened with a "cropName" extra; bound tests bind the device to a
 * company first. The remove and relation rows first start FaceLoginActivity with type 2.
 * adminCheck plays that screen's answer back through receiveResult: 10 lets the action go on, and
 * 5 gives the non-admin dialog. The later tests cover the unbind confirmation, an expired token
 * and the WeChat relation result. They also cover the camera picker, which is stored under
 * "camera", and the navigation rows. Last is the unbound company row, which asks the server
 * whether this device has a pending application.
 */
package com.hk.zalrovel.face.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends AppTest {

    private SettingActivity open(String cropName) {
        Intent intent = new Intent(app, SettingActivity.class).putExtra("cropName", cropName);
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * Reads a TextView's text from any view tree, so dialog windows can be read as well as
     * activities.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Starts FaceLoginActivity type 2 from the row and answers it as that screen does. */
    private Intent adminCheck(SettingActivity activity, int row, int result) {
        click(activity.findViewById(row));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaceLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(2, login.getIntExtra("type", 0));
        shadowOf(activity).receiveResult(login, result, null);
        return login;
    }

    @Test
    public void unbindAfterAdminCheckClearsTheDevice() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        final SettingActivity activity = open("星光幼儿园");
        assertEquals("设置", text(activity, R.id.titleView));
        assertEquals("星光幼儿园", text(activity, R.id.text_company));
        assertEquals("开通享受无限量成员人脸考勤", text(activity, R.id.text_member));
        // When bound, the WeChat relation row is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relation).getVisibility());

        // Code 10 passes the admin check and leads to the unbind confirmation.
        adminCheck(activity, R.id.remove, 10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否确认解绑本设备？", text(dialog.getWindow().getDecorView(), R.id.title));
        click(dialog.findViewById(R.id.submit));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        // Unbinding clears both the stored binding and the token, and the server no longer knows
        // the device.
        assertEquals("", SharedPrefrenceUtil.getString(app, "re", ""));
        assertEquals("", SharedPrefrenceUtil.getString(app, "token", ""));
        assertEquals("该设备未绑定企业", call("/tencent/qyCorp/getQycorpInfoByimei", "imei", IMEI).getString("msg"));
    }

    @Test
    public void unbindRefusedForNonAdminAndExpiredLogin() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        final SettingActivity activity = open("星光幼儿园");
        // Code 5 gives the non-admin dialog, whose submit only closes it.
        adminCheck(activity, R.id.remove, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("非管理员账号，请联系管理员操作", text(dialog.getWindow().getDecorView(), R.id.content));
        click(dialog.findViewById(R.id.submit));

        // With a token the server rejects, the unbind attempt fails and both the binding and the
        // screen remain.
        SharedPrefrenceUtil.putString(app, "token", "expired");
        adminCheck(activity, R.id.remove, 10);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.submit));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(SharedPrefrenceUtil.getString(app, "re", "").length() > 0);
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void relateWeChatShowsTheBoundCompany() throws Exception {
        JSONObject re = bindDevice("星光幼儿园", "13800000001");
        SettingActivity activity = open("星光幼儿园");
        adminCheck(activity, R.id.relation, 10);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXRegisterWebActivity.class.getName(), web.getComponent().getClassName());
        // What the WeChat page does: the company is related on the server and "re" read again.
        JSONObject bound = call("/stub/bindWx", "qycorpId", re.getString("qycorpId"), "corpId", "wx-corp-1", "imei", IMEI);
        SharedPrefrenceUtil.putString(app, "re", bound.getString("data"));
        // Result code 10 with a "company" extra hides the relation row, shows the logo and
        // replaces the company text.
        shadowOf(activity).receiveResult(web, 10, new Intent().putExtra("company", "星光幼儿园(微信)"));
        assertEquals(View.GONE, activity.findViewById(R.id.relation).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_logo).getVisibility());
        assertEquals("星光幼儿园(微信)", text(activity, R.id.text_company));
    }

    @Test
    public void cameraChoiceIsStored() throws Exception {
        // "登录" is passed as the company name when the device is unbound, as in the tests below.
        SettingActivity activity = open("登录");
        assertEquals("前置摄像头", text(activity, R.id.text_camera));
        click(activity.findViewById(R.id.camera));
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Picker index 1 is the back camera, yet it is stored as 0. The default of 1 in the read
        // below proves that a 0 was written.
        find(picker, NumberPicker.class, null).setValue(1);
        click(find(picker, TextView.class, "确定"));
        assertEquals("后置摄像头", text(activity, R.id.text_camera));
        assertEquals(0, SharedPrefrenceUtil.getInt(app, "camera", 1));
        // A fresh screen shows the stored choice, so the setting outlives the activity.
        assertEquals("后置摄像头", text(open("登录"), R.id.text_camera));
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        SettingActivity activity = open("星光幼儿园");
        int[] rows = {R.id.company, R.id.about, R.id.contact};
        Class<?>[] screens = {CompanyInfoActivity.class, AboutActivity.class, ContactActivity.class};
        // rows[i] must start screens[i]; each started intent is removed as it is read.
        for (int i = 0; i < rows.length; i++) {
            click(activity.findViewById(rows[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void unboundCompanyRowLooksUpTheApplication() throws Exception {
        final SettingActivity activity = open("登录");
        assertEquals("登录", text(activity, R.id.text_company));
        // Unbound, both admin rows are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.remove).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.relation).getVisibility());
        // With no pending application, the company row leads to the registration chooser.
        click(activity.findViewById(R.id.company));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(ChoiseRegisterAcitivty.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A pending application to join another device's company.
        call("/tencent/getCaptcha", "phoneNumber", "13800000009");
        // A second device, device-0002, registers 晨曦学堂 as corp 1, and this device applies to join
        // it. The company row must then open the examine screen with that company's name.
        call("/tencent/qyCorp/corpRegister", "applicant", "管理员", "applicantPhone", "13800000009", "corpName", "晨曦学堂",
                "imei", "device-0002", "captcha", call("/stub/sms", "phone", "13800000009").getString("data"));
        call("/tencent/getCaptcha", "phoneNumber", "13800000002");
        call("/tencent/qyCorp/applyJoin", "applicant", "李老师", "applicantPhone", "13800000002", "corpId", "1",
                "imei", IMEI, "captcha", call("/stub/sms", "phone", "13800000002").getString("data"));
        final SettingActivity again = open("登录");
        click(again.findViewById(R.id.company));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return again.isFinishing();
            }
        });
        Intent examine = shadowOf(again).getNextStartedActivity();
        assertEquals(RegisterResultExamineActivity.class.getName(), examine.getComponent().getClassName());
        assertEquals("晨曦学堂", examine.getStringExtra("company"));
    }

    /**
     * Searches the tree depth-first, testing each view before its children, and returns the first
     * match or null. A null text matches any view of the type. A non-null text casts the view to
     * TextView, so callers pass a TextView type whenever they give text.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
