package com.hk.zalrovel.face.view.activity;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.util.DensityUtils;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** What the tests of the member screens (jobs 15-18) share. */
public abstract class MemberScreenTest extends AppTest {

    @Before
    public void freshClickGuard() throws Exception {
        // The app's repeat-click guard is static, and the clock starts over in every test.
        Field clicked = DensityUtils.class.getDeclaredField("clicked");
        clicked.setAccessible(true);
        clicked.setBoolean(null, false);
    }

    /**
     * Also lets a frame pass on each round: a pending layout holds back the main looper's messages
     * (network answers among them) until its frame has run.
     */
    @Override
    protected void waitFor(final Callable<Boolean> condition) throws Exception {
        super.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                shadowOf(Looper.getMainLooper()).idle();
                return condition.call();
            }
        });
    }

    /** Adds a student (type 1) or staff member (type 2) on the server as another device would; returns its id. */
    protected int addMember(String type, String name, String mobile) throws Exception {
        return call("/tencent/student/addStudentOruser", "imei", IMEI, "token", SharedPrefrenceUtil.getString(app, "token", ""),
                "type", type, "realname", name, "gender", "1", "mobile", mobile).getJSONObject("data").getInt("id");
    }

    /** Waits for a shown dialog with this message, and returns it. */
    protected Dialog waitDialog(final String content) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.content) != null
                        && content.equals(text(d, R.id.content));
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the frames of a running animation pass (Robolectric moves it on one frame delay per frame). */
    protected void frames() {
        for (int i = 0; i < 60; i++) {
            ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    protected JSONObject member(String path, String key, int id) throws Exception {
        return call(path, key, String.valueOf(id), "token", SharedPrefrenceUtil.getString(app, "token", "")).getJSONObject("data");
    }
}
