/*
 * Tests the phone-and-code login screen in the two modes chosen by the type extra. Type 1 ends by
 * starting FaceInfoActivity and storing uid; type 2 finishes with result code 10. Both store a
 * token, and one test checks that the server accepts it. The before hook binds the device and
 * blanks the token, so every test starts logged out, and a non-empty token after login shows it
 * was written. The login helper requests a code and reads the real one back from the SMS stub.
 */
package com.hk.zalrovel.face.view.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.helper.MyDatabaseHelper;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneLoginActivityTest extends AppTest {

    /**
     * The admin phone of the bound company; the tests expect only this number to make the get-code
     * button clickable.
     */
    private static final String ADMIN = "13800000001";

    /** The device is bound to 星光幼儿园, whose admin has ADMIN; no login yet. */
    @Before
    public void bind() throws Exception {
        bindDevice("星光幼儿园", ADMIN);
        // Stores an empty string rather than removing the key, which matches the "" default the
        // asserts read with.
        SharedPrefrenceUtil.putString(app, "token", "");
    }

    @Test
    public void type1AdminLoginStoresTokenAndOpensMembers() throws Exception {
        ContentValues row = new ContentValues();
        row.put("uid", 1);
        row.put("name", "管理员");
        row.put("mobile", ADMIN);
        // Adds a local user row with uid 1 and the admin's mobile to faceinfo.db at version 3;
        // after a type 1 login the test expects uid 1 to be stored.
        new MyDatabaseHelper(app, "faceinfo.db", null, 3).getWritableDatabase().insert("user", null, row);
        PhoneLoginActivity activity = open(1);
        login(activity, ADMIN, null);
        waitFor(finished(activity));
        assertEquals(FaceInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, SharedPrefrenceUtil.getInt(app, "uid", 0));
        String token = SharedPrefrenceUtil.getString(app, "token", "");
        // The stored token must be one the server accepts, answering with code 200.
        assertEquals(200, call("/tencent/user/queryLoginUser", "token", token).getInt("code"));
    }

    @Test
    public void type2AdminLoginReturnsResult10() throws Exception {
        PhoneLoginActivity activity = open(2);
        login(activity, ADMIN, null);
        waitFor(finished(activity));
        assertEquals(10, shadowOf(activity).getResultCode());
        assertFalse(SharedPrefrenceUtil.getString(app, "token", "").isEmpty());
    }

    @Test
    public void phoneOfNoAdminIsRefused() throws Exception {
        PhoneLoginActivity activity = open(1);
        ((TextView) activity.findViewById(R.id.edit_phone)).setText("13900000000");
        waitFor(dialogShows("该手机号不是管理员"));
        assertFalse(activity.findViewById(R.id.text_getcode).isClickable());
    }

    @Test
    public void wrongCodeShowsServerMessage() throws Exception {
        PhoneLoginActivity activity = open(2);
        login(activity, ADMIN, "wrong");
        // The server's rejection text is shown in a dialog; the screen stays open and the token
        // stays empty.
        waitFor(dialogShows("验证码错误"));
        assertFalse(activity.isFinishing());
        assertEquals("", SharedPrefrenceUtil.getString(app, "token", ""));
    }

    @Test
    public void emptyFieldsShowTheirToasts() throws Exception {
        PhoneLoginActivity activity = open(1);
        click(activity.findViewById(R.id.text_getcode));
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        click(activity.findViewById(R.id.btn_login));
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.edit_phone)).setText(ADMIN);
        // Lets the phone check run before the next tap, so the toast names the missing code
        // instead of the phone.
        settle();
        click(activity.findViewById(R.id.btn_login));
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // None of the failed taps navigated anywhere.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private PhoneLoginActivity open(int type) {
        Intent intent = new Intent(app, PhoneLoginActivity.class).putExtra("type", type);
        // setup runs the activity through create, start and resume, so its views are ready to use.
        return Robolectric.buildActivity(PhoneLoginActivity.class, intent).setup().get();
    }

    /** Types the phone, asks for the code, types code (the SMS one when null) and logs in. */
    private void login(PhoneLoginActivity activity, String phone, String code) throws Exception {
        final TextView getCode = activity.findViewById(R.id.text_getcode);
        ((TextView) activity.findViewById(R.id.edit_phone)).setText(phone);
        settle();
        // The phone must already have passed the admin check, otherwise the tap would do nothing.
        assertTrue(getCode.isClickable());
        click(getCode);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "验证码已发送".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        ((TextView) activity.findViewById(R.id.edit_code)).setText(
                code != null ? code : call("/stub/sms", "phone", phone).getString("data"));
        click(activity.findViewById(R.id.btn_login));
    }

    private static Callable<Boolean> finished(final PhoneLoginActivity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    private static Callable<Boolean> dialogShows(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // No dialog yet, or a dialog without a content view, counts as not shown instead
                // of throwing, so waitFor keeps polling.
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.content) != null
                        && text.equals(((TextView) dialog.findViewById(R.id.content)).getText().toString());
            }
        };
    }
}
