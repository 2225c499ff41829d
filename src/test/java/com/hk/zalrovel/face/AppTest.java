package com.hk.zalrovel.face;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.hk.zalrovel.face.util.DensityUtils;
import com.lzy.okgo.OkGo;
import com.pili.uiarch.utils.SharedPrefrenceUtil;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.conscrypt.Conscrypt;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh backend stand-in on 443 for each test (host names resolve to
 * this machine through the hosts file given to the JVM), a device id, the camera permission, and
 * helpers to wait for network answers and to click as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String IMEI = "device-0001";
    private static final Duration FRAME = Duration.ofMillis(20);
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, IMEI);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Frames run only as the clock moves, so endless animations let the looper idle.
        ShadowChoreographer.setPaused(true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The clock starts again each test; the repeat-click guard must not remember the last one's clicks.
        ReflectionHelpers.setStaticField(DensityUtils.class, "clicked", false);
        server = StubServer.start(StubServer.sslContext(System.getProperty("stub.store"), "stubpass",
                Conscrypt.newProvider()), 443);
    }

    /** The device's broker queue outlives a test; what earlier tests left there would reload this one's faces. */
    @Before
    public void emptyDeviceQueue() {
        try {
            Connection connection = broker();
            connection.createChannel().queueDelete("student.sync.queue." + IMEI);
            connection.close();
        } catch (Exception e) {
            // no broker: no queue either
        }
    }

    @After
    public void stopServer() throws Exception {
        // Requests still running end now and their answers are delivered: nothing of this test may
        // reach the next one's screens (the main looper is shared).
        Dispatcher calls = OkGo.getInstance().getOkHttpClient().dispatcher();
        calls.cancelAll();
        long end = System.currentTimeMillis() + 5000;
        while (calls.runningCallsCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
        }
        emptyDeviceQueue();
        server.stop();
        // A screen's thread (a countdown, say) may still post to its views; closed windows lay
        // nothing out when the next test starts.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View window : new ArrayList<View>(windows)) {
            WindowManagerGlobal.getInstance().removeView(window, true);
        }
    }

    /** A connection to the broker as the app's screens make it. */
    protected static Connection broker() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("mq.example");
        factory.setVirtualHost("edu");
        factory.setUsername("MQ_USERNAME_PLACEHOLDER");
        factory.setPassword("MQ_PASSWORD_PLACEHOLDER");
        factory.setConnectionTimeout(3000);
        return factory.newConnection();
    }

    /**
     * Runs the main looper until the condition holds (network answers arrive on other threads).
     * The clock moves a frame each round: a pending layout pass holds a sync barrier that keeps
     * the answers queued until its frame runs.
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Lets pending network answers arrive for a while. */
    protected void settle() throws Exception {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            Thread.sleep(20);
        }
    }

    /** A user's tap: time passes since the last one, so the repeat guard lets it act. */
    protected void click(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected JSONObject call(String path, String... keyValues) throws Exception {
        return new JSONObject(server.call(path, keyValues));
    }

    /** Registers a company with this device as its admin's, as RegisterCompanyActivity does, and stores "re" and the token. */
    protected JSONObject bindDevice(String corpName, String phone) throws Exception {
        call("/tencent/getCaptcha", "phoneNumber", phone);
        String code = call("/stub/sms", "phone", phone).getString("data");
        JSONObject re = call("/tencent/qyCorp/corpRegister", "applicant", "管理员", "applicantPhone", phone,
                "captcha", code, "corpName", corpName, "imei", IMEI).getJSONObject("data");
        SharedPrefrenceUtil.putString(app, "re", re.toString());
        call("/tencent/getCaptcha", "phoneNumber", phone);
        code = call("/stub/sms", "phone", phone).getString("data");
        SharedPrefrenceUtil.putString(app, "token", call("/tencent/user/checkIsAdminUser", "imei", IMEI,
                "phoneNumber", phone, "captcha", code).getString("data"));
        return re;
    }
}
