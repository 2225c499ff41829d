package com.hk.zalrovel.face.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.helper.MyDatabaseHelper;
import com.hk.zalrovel.face.util.HttpUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.Response;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the member screens (jobs 15-18) share. */
public abstract class MemberScreenTest extends AppTest {

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Lets requests end while the server runs (no answer reaches the next test), then closes the screens. */
    @After
    public void closeScreens() throws Exception {
        // Each round also delivers the answers, which may start further requests.
        for (int i = 0; i < 3; i++) waitRequests();
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
    }

    /** Opens a screen as the app starts it; it is closed after the test. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    protected FaceInfoActivity openList() {
        return open(FaceInfoActivity.class, new Intent(app, FaceInfoActivity.class));
    }

    /** The user went to another screen and comes back to this one. */
    protected void comeBack(Activity screen) {
        for (ActivityController<? extends Activity> c : screens) {
            if (c.get() == screen) c.pause().stop().restart().start().resume();
        }
    }

    /** Lets an animation's frames pass (Robolectric moves it one frame delay per frame). */
    protected void frames() {
        for (int i = 0; i < 60; i++) {
            ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected void waitShown(final Activity screen, final int id, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(shown(screen, id));
            }
        });
    }

    protected static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Waits for a shown dialog holding that view (and message, unless null), and returns it. */
    protected Dialog waitDialog(final int viewId, final String content) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(viewId) != null
                        && (content == null || content.equals(text(d, viewId)));
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    protected Dialog waitDialog(String content) throws Exception {
        return waitDialog(R.id.content, content);
    }

    /** The next screen this one starts, once it has. */
    protected Intent waitStarted(final Activity screen) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(screen).getNextStartedActivity();
    }

    protected void waitFinishing(final Activity screen) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    /** Adds a student (type 1) or staff member (type 2) on the server as another device would; returns it. */
    protected JSONObject addMember(String type, String name, String mobile) throws Exception {
        return call("/tencent/student/addStudentOruser", "imei", IMEI, "token", SharedPrefrenceUtil.getString(app, "token", ""),
                "type", type, "realname", name, "gender", "1", "mobile", mobile).getJSONObject("data");
    }

    protected JSONObject member(String path, String key, int id) throws Exception {
        return call(path, key, String.valueOf(id), "token", SharedPrefrenceUtil.getString(app, "token", ""));
    }

    /** A row of table user, the local store of the unbound device: column, value, ... */
    protected void localRow(Object... kv) {
        SQLiteDatabase db = new MyDatabaseHelper(app, "faceinfo.db", null, 3).getWritableDatabase();
        ContentValues row = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) row.put((String) kv[i], String.valueOf(kv[i + 1]));
        db.insert("user", null, row);
        db.close();
    }

    protected int localCount(String where) {
        return new MyDatabaseHelper(app, "faceinfo.db", null, 3).getReadableDatabase()
                .rawQuery("select * from user where " + where, null).getCount();
    }

    /** Gives a member a face photo on the server, as RegisterFaceActivity uploads it. */
    protected void giveFace(int type, int id) throws Exception {
        File photo = File.createTempFile("face", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        final String[] answer = new String[1];
        HttpUtil.UploadFile(photo, new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                answer[0] = s;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return answer[0] != null;
            }
        });
        String fid = new JSONObject(answer[0]).getString("data");
        call("/tencent/student/updateFaceInfo", "type", String.valueOf(type), "id", String.valueOf(id), "imei", IMEI,
                "faceImgId", fid, "faceModelId", fid, "token", SharedPrefrenceUtil.getString(app, "token", ""));
    }

    /** The text the photo dialog's watermark layer draws. */
    protected static String watermark(Dialog photoDialog) {
        Drawable layer = photoDialog.findViewById(R.id.back).getBackground();
        layer.setBounds(0, 0, 400, 400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        layer.draw(canvas);
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnTextEvent(0).text;
    }

    /** WeChat on the device, as the SDK finds it: its pay screen named in its meta-data. */
    protected void installWeChat() {
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = "com.tencent.mm";
        wx.applicationInfo.metaData = new Bundle();
        wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayUI");
        shadowOf(app.getPackageManager()).installPackage(wx);
    }

    /** Agrees and pays in the pay dialog; returns the request the app handed to WeChat's pay screen. */
    protected Intent pay(Dialog payDialog) throws Exception {
        ((CheckBox) payDialog.findViewById(R.id.check)).setChecked(true);
        click(payDialog.findViewById(R.id.pay_btn));
        final Intent[] toWx = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                toWx[0] = shadowOf(app).getNextStartedActivity();
                return toWx[0] != null && "com.tencent.mm".equals(toWx[0].getComponent().getPackageName());
            }
        });
        return toWx[0];
    }

    /** A screen opened from the list with the login expired: the server's message, then both close. */
    protected void expiredLoginClosesWithTheList(Callable<Activity> openScreen) throws Exception {
        Activity list = openList();
        waitRequests();
        SharedPrefrenceUtil.putString(app, "token", "expired");
        Activity screen = openScreen.call();
        Dialog d = waitDialog("登录已失效，请重新登录");
        click(d.findViewById(R.id.submit));
        assertTrue(screen.isFinishing());
        assertTrue(list.isFinishing());
    }

    protected void waitRequests() throws Exception {
        final Dispatcher requests = OkGo.getInstance().getOkHttpClient().dispatcher();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return requests.runningCallsCount() == 0 && requests.queuedCallsCount() == 0;
            }
        });
    }
}
