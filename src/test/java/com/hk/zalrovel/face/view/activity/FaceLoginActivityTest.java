/*
 * Tests face verification before protected actions, reached from the settings' unbind row and from
 * the main screen's info button. Each path registers a face for a staff member, starts
 * MainActivity for that member, shows a face image to the login screen and checks what it hands
 * back. From settings, the result goes back through receiveResult so the settings screen shows the
 * dialog the assertions read.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Intent;

import com.hk.zalrovel.face.FaceTest;
import com.hk.zalrovel.face.R;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FaceLoginActivityTest extends FaceTest {

    /** From the settings' unbind row, the staff member (face registered) shows the face; returns the settings. */
    SettingActivity unbindWithFace(int id, String name, byte[] face) throws Exception {
        // Type 2 registers the face as staff.
        registerFace(id, name, 2, face);
        // The member key is "2_" plus the id, the same type and id used for registration.
        startMain("2_" + id);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(setting.findViewById(R.id.remove));
        // The unbind row starts the face screen for a result, and its intent is reused to build
        // that screen.
        Intent intent = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals(2, intent.getIntExtra("type", 0));
        final FaceLoginActivity login = Robolectric.buildActivity(FaceLoginActivity.class, intent).setup().get();
        show(login, face);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The result code stays 0 until the login screen sets one, so any other value
                // means it has answered.
                return shadowOf(login).getResultCode() != 0;
            }
        });
        assertTrue(login.isFinishing());
        ShadowActivity result = shadowOf(login);
        // Hands the login's result back to settings as the framework would on finish, so the
        // settings' result handler runs.
        shadowOf(setting).receiveResult(intent, result.getResultCode(), result.getResultIntent());
        return setting;
    }

    @Test
    public void adminFaceConfirmsUnbind() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        unbindWithFace(1, "管理员", oval());
        // The admin's matched face leads to the unbind confirmation.
        assertTrue(dialogShows("是否确认解绑本设备？"));
    }

    @Test
    public void nonAdminFaceIsRefused() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        // A non-admin staff member registered with a different image.
        int id = addMember(2, "李老师", "13800000002", 2);
        unbindWithFace(id, "李老师", stripes());
        assertTrue(dialogShows("非管理员账号，请联系管理员操作"));
    }

    @Test
    public void adminFaceOpensFaceInfoFromMain() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        registerFace(1, "管理员", 2, oval());
        MainActivity main = startMain("2_1");
        // The token is cleared, so the later 200 from queryLoginUser shows that the face match
        // logged in again and stored a working token.
        SharedPrefrenceUtil.putString(app, "token", "");
        click(main.findViewById(R.id.info));
        final FaceLoginActivity login = Robolectric.buildActivity(FaceLoginActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        show(login, oval());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        assertEquals(FaceInfoActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(200, call("/tencent/user/queryLoginUser", "token", SharedPrefrenceUtil.getString(app, "token", "")).getInt("code"));
    }
}
