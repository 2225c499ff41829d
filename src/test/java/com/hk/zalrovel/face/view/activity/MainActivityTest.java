/*
 * Robolectric tests of MainActivity against the server and a message broker. They cover what
 * text_registe shows, the reload of face files and table user at start, the login label's two
 * targets, and the version check with download, signer check and install. They also cover the
 * broker listener across refresh, destroy and a network change. Conditions are polled through
 * waitFor: consumers asks the broker for the consumer count on the device's queue, and users reads
 * table user through the activity's own database helper. The update tests run in order:
 * startUpdate, then downloadRequest (which records downloadId), then land, whose completion
 * broadcast carries that id.
 */
package com.hk.zalrovel.face.view.activity;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;


import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.util.HttpUtil;
import com.lzy.okgo.callback.StringCallback;
import com.pili.uiarch.utils.SharedPrefrenceUtil;
import com.rabbitmq.client.Connection;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /** The device was bound; the server has since dropped it, so coming back shows 登录 and forgets "re". */
    @Test
    public void unboundDeviceShowsLogin() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final TextView label = controller.get().findViewById(R.id.text_registe);
        waitFor(textIs(label, "星光幼儿园"));
        // The unbind goes straight to the server. The restart cycle below is what makes the
        // activity ask again and switch to 登录.
        call("/tencent/qyCorp/unbindDevice", "imei", IMEI, "token", SharedPrefrenceUtil.getString(app, "token", ""));
        controller.pause().stop().restart().start().resume();
        waitFor(textIs(label, "登录"));
        assertEquals("", SharedPrefrenceUtil.getString(app, "re", ""));
    }

    @Test
    public void boundDeviceShowsCompanyName() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final TextView name = activity.findViewById(R.id.text_registe);
        waitFor(textIs(name, "星光幼儿园"));
    }

    /** Start: old face files go, the company's faces are downloaded as type_id and table user is refilled. */
    @Test
    public void startReloadsFaceFilesAndUsers() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        // Image and model are uploaded first so the new student carries faceImgId and faceModelId
        // for the device to fetch.
        String img = upload("face-image".getBytes());
        String model = upload("face-feature".getBytes());
        call("/tencent/student/addStudentOruser", "type", "1", "imei", IMEI, "realname", "小明", "gender", "1",
                "birthday", "2018-01-01", "faceImgId", img, "faceModelId", model,
                "token", SharedPrefrenceUtil.getString(app, "token", ""));
        final File root = app.getExternalFilesDir("face");
        // A stale file under register/imgs that the start must delete.
        File old = new File(root, "register/imgs/旧人.jpg");
        old.getParentFile().mkdirs();
        old.createNewFile();

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Named type_id: type 1 for the student and the server id 2.
        final File feature = new File(root, "register/features/1_2");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The files and the table refill finish asynchronously, so all three conditions
                // are polled together.
                return feature.exists() && new File(root, "register/imgs/1_2.jpg").length() > 0
                        && users(activity).size() == 2;
            }
        });
        assertFalse(old.exists());
        // The feature file must hold exactly the uploaded model bytes.
        assertArrayEquals("face-feature".getBytes(), Files.readAllBytes(feature.toPath()));
        // Rows come ordered by uid, so the administrator comes before the student added later.
        assertEquals("[管理员, 小明]", users(activity).toString());
    }

    @Test
    public void loginLabelOpensChoiceOrPendingApplication() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity.findViewById(R.id.text_registe));
        assertEquals(ChoiseRegisterAcitivty.class.getName(), nextStarted(activity).getComponent().getClassName());

        // An application waiting for approval opens its page instead.
        call("/tencent/getCaptcha", "phoneNumber", "13800000009");
        // This company is registered from another imei with its own captcha, read from /stub/sms
        // after getCaptcha. The test then relies on it being corpId 1, which this device applies
        // to join.
        call("/tencent/qyCorp/corpRegister", "applicant", "园长", "applicantPhone", "13800000009",
                "captcha", call("/stub/sms", "phone", "13800000009").getString("data"), "corpName", "月亮幼儿园", "imei", "other");
        call("/tencent/getCaptcha", "phoneNumber", "13900000000");
        String approval = call("/tencent/qyCorp/applyJoin", "applicant", "小王", "applicantPhone", "13900000000",
                "captcha", call("/stub/sms", "phone", "13900000000").getString("data"), "corpId", "1", "imei", IMEI)
                .getJSONObject("data").getString("approId");
        // With an application pending, the same click carries the company name and the approvalId
        // from the applyJoin answer.
        click(activity.findViewById(R.id.text_registe));
        Intent intent = nextStarted(activity);
        assertEquals(RegisterResultExamineActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("月亮幼儿园", intent.getStringExtra("company"));
        assertEquals(approval, intent.getStringExtra("approvalId"));
    }

    @Test
    public void otherServerVersionOffersUpdateSameVersionDoesNot() throws Exception {
        // At 1.0, which the test treats as the app's own version, settle passes and no dialog is
        // shown.
        call("/stub/setVersion", "version", "1.0", "apkUrl", "https://images.example/files/1", "content", "修复问题");
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertNull(ShadowDialog.getLatestDialog());

        call("/stub/setVersion", "version", "2.0", "apkUrl", "https://images.example/files/1", "content", "新增课程签到");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the server's version with a v in front.
        assertEquals("v2.0", ((TextView) dialog.findViewById(R.id.version)).getText().toString());
        assertEquals("新增课程签到", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
    }

    /** 立即更新 downloads the server's APK into Downloads; when it lands, an APK of the same signer is installed. */
    @Test
    public void updateDownloadsAndInstallsSameSignerOnly() throws Exception {
        MainActivity activity = startUpdate();
        DownloadManager.Request request = downloadRequest(activity, 1);
        File apk = new File(shadowOf(request).getDestination().getPath());
        assertEquals("faceClock.apk", apk.getName());
        // Install permission is granted so that only the signer decides the outcome.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        // Signed by someone else: refused.
        land(activity, request, new Signature("0badc0de"));
        assertEquals("安装包校验失败", ShadowToast.getTextOfLatestToast());
        // A refused archive starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Downloaded again, signed by this app's signer.
        activity = startUpdate();
        // The download service keeps the first request, so there are now 2; downloadRequest takes
        // the newer one.
        request = downloadRequest(activity, 2);
        land(activity, request, new Signature("c0ffee"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Installing is an ACTION_VIEW intent typed as an Android package archive.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("正在安装新版晨鹭考勤", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateWithoutInstallPermissionAsksForIt() throws Exception {
        MainActivity activity = startUpdate();
        // Without install permission the app asks for it instead of installing.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        land(activity, downloadRequest(activity, 1), new Signature("c0ffee"));
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("必须授权才能安装APK，请设置允许安装", shadowOf(alert).getMessage().toString());
        click(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        // The positive button opens the system page for allowing installs from this source.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** A member change on the server reaches the device through the broker and reloads table user. */
    @Test
    public void brokerMessageReloadsFaceData() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The listener must be on the device's queue before the server-side change is made.
        waitFor(consumers(1));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Before the change, table user holds one row.
                return users(activity).size() == 1;
            }
        });
        // The member is added on the server only; nothing on the device is touched.
        call("/tencent/student/addStudentOruser", "type", "1", "imei", IMEI, "realname", "小红", "gender", "2",
                "birthday", "2018-02-02", "token", SharedPrefrenceUtil.getString(app, "token", ""));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return users(activity).contains("小红");
            }
        });
    }

    /** Each refresh replaces the broker connection before it, and a destroyed screen keeps none. */
    @Test
    public void refreshKeepsOneBrokerConnectionAndLeavingClosesIt() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(consumers(1));
        controller.pause().stop().restart().start().resume();
        // The company name shows once the refresh has run, so the destroy below follows a finished
        // refresh.
        waitFor(textIs((TextView) controller.get().findViewById(R.id.text_registe), "星光幼儿园"));
        controller.pause().stop().destroy();
        // After destroy, no consumer may remain on the queue.
        waitFor(consumers(0));
    }

    /** The broker could not be reached at the start; when the network comes back the device listens. */
    @Test
    public void networkChangeStartsTheListenerThatFailed() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        // Only create runs at first, so the broker factory can be pointed at port 1 before start
        // tries to connect.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        controller.get().factory.setPort(1);
        controller.start().postCreate(null).resume().visible();
        waitFor(textIs((TextView) controller.get().findViewById(R.id.text_registe), "星光幼儿园"));
        // The connectivity broadcast alone must bring the consumer up.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(consumers(1));
    }

    // ------------------------------------------------------------ helpers

    /** The broker has that many consumers on the device's queue. */
    private static Callable<Boolean> consumers(final int count) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each poll opens its own connection and closes it in finally.
                Connection connection = broker();
                try {
                    // queueDeclarePassive throws while the queue does not exist; that counts as
                    // false, so waitFor keeps polling.
                    return connection.createChannel().queueDeclarePassive("student.sync.queue." + IMEI).getConsumerCount() == count;
                } catch (Exception e) {
                    return false;
                } finally {
                    connection.close();
                }
            }
        };
    }

    private static Callable<Boolean> textIs(final TextView view, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(view.getText().toString());
            }
        };
    }

    private Intent nextStarted(final MainActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Peeking does not consume the intent, so the one taken below is the same one.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    private static List<String> users(MainActivity activity) {
        List<String> names = new ArrayList<String>();
        // Ordered by uid, so lists compare in row order.
        Cursor cursor = activity.MyHelper.getReadableDatabase().rawQuery("select name from user order by uid", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    /** Uploads bytes through the app's own upload call and returns the server's file id. */
    private String upload(byte[] bytes) throws Exception {
        File file = File.createTempFile("upload", ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        // The one-element array lets the anonymous callback hand out the id; it is polled because
        // the upload answers asynchronously.
        final String[] id = new String[1];
        HttpUtil.UploadFile(file, new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    id[0] = new JSONObject(s).getString("data");
                } catch (Exception e) {
                    // onSuccess cannot throw checked exceptions, so a parse failure is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return id[0] != null;
            }
        });
        return id[0];
    }

    /** The server offers version 2.0 with an APK it serves; the user taps 立即更新. */
    private MainActivity startUpdate() throws Exception {
        // As on a device, the public Downloads folder lies on the external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The APK bytes go to the server first, and its file id ends the apkUrl that land later
        // fetches.
        String apk = upload("new-apk".getBytes());
        call("/stub/setVersion", "version", "2.0", "apkUrl", "https://images.example/files/" + apk, "content", "新版本");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        // The dialog's submit button is 立即更新.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.submit));
        assertEquals("开始下载，可在任务栏查看", ShadowToast.getTextOfLatestToast());
        return activity;
    }

    /**
     * Set by downloadRequest and sent in land's completion broadcast so that the app can match it
     * to its own download.
     */
    private long downloadId;

    private DownloadManager.Request downloadRequest(MainActivity activity, int downloads) {
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The shadow counts every request made through this service, across activities.
        assertEquals(downloads, manager.getRequestCount());
        // The newest download, the one the last tap started.
        DownloadManager.Request request = null;
        // Ids are scanned upward, skipping empty ones, until every request has been seen, so the
        // last one found wins. For example, with requests at ids 1 and 2, id 0 is skipped and the
        // loop ends holding id 2.
        for (long id = 0, found = 0; found < manager.getRequestCount(); id++) {
            if (manager.getRequest(id) == null) continue;
            request = manager.getRequest(id);
            downloadId = id;
            found++;
        }
        // The download must point at the server's files path set by startUpdate.
        assertTrue(shadowOf(request).getUri().toString().startsWith("https://images.example/files/"));
        return request;
    }

    /**
     * What the system does for the download: fetch the file to its destination, then announce it.
     * The package manager reads the archive as this app's package signed by signer; the installed
     * app is signed by c0ffee.
     */
    private void land(MainActivity activity, DownloadManager.Request request, Signature signer) throws Exception {
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        // This does the system's part: the file is fetched over HTTP to the request's destination.
        Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(shadowOf(request).getUri().toString()).build()).execute();
        Files.write(apk.toPath(), response.body().bytes());
        assertEquals("new-apk", new String(Files.readAllBytes(apk.toPath())));
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The installed app is given signer c0ffee, so the archive passes only when signer is also
        // c0ffee.
        installed.signatures = new Signature[]{new Signature("c0ffee")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{signer};
        // The archive info is registered at the download path, where the app reads it after the
        // broadcast.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        // settle lets the app handle the broadcast before the caller checks toasts and started
        // activities.
        settle();
    }
}
