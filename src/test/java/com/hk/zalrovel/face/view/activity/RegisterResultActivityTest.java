/*
 * Checks what RegisterResultActivity does right after a company registration and on a device whose
 * stored binding is stale. The first test registers the company through the captcha flow and seeds
 * one locally registered member (a user row plus image and feature files). It then expects that
 * member on the server with both files, the company stored in the "re" preference, and one
 * consumer on the IMEI-named sync queue. The second test expects the server's "unbound" message, a
 * cleared "re" and a local member list.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.helper.MyDatabaseHelper;
import com.pili.uiarch.utils.SharedPrefrenceUtil;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterResultActivityTest extends AppTest {

    /**
     * Right after registering: the device's company is stored, the member added on this device while
     * unbound goes to the server with its face files, and the broker listener starts.
     */
    @Test
    public void initialisesDeviceAndUploadsLocalMember() throws Exception {
        // The captcha is requested first, and the code is then read back from /stub/sms for the
        // registration call.
        call("/tencent/getCaptcha", "phoneNumber", "13800000001");
        call("/tencent/qyCorp/corpRegister", "applicant", "李园长", "applicantPhone", "13800000001",
                "captcha", call("/stub/sms", "phone", "13800000001").getString("data"), "corpName", "星光幼儿园", "imei", IMEI);
        // The row is shaped like one written by an unbound registration: face 2, with its files
        // named after the member.
        ContentValues row = new ContentValues();
        row.put("name", "小明");
        // "男" here is expected to reach the server as gender 1.
        row.put("gander", "男");
        row.put("birthday", "2018-01-01");
        row.put("type", 1);
        row.put("face", 2);
        new MyDatabaseHelper(app, "faceinfo.db", null, 3).getWritableDatabase().insert("user", null, row);
        File root = app.getExternalFilesDir("face");
        write(new File(root, "register/imgs/小明.jpg"), "face-image");
        write(new File(root, "register/features/小明"), "face-feature");
        // The test opens its own broker connection before the activity starts, so it can count
        // consumers on the queue.
        Connection connection = broker();
        final Channel channel = connection.createChannel();

        Intent intent = new Intent(app, RegisterResultActivity.class).putExtra("company", "星光幼儿园");
        RegisterResultActivity activity = Robolectric.buildActivity(RegisterResultActivity.class, intent).setup().get();
        assertEquals("星光幼儿园", ((TextView) activity.findViewById(R.id.text_company)).getText().toString());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The uploaded member is expected at index 1, after the one entry already present.
                // The wait also requires faceModelUrl, because the record can appear before its
                // files are uploaded.
                return faces().length() == 2 && !faces().getJSONObject(1).getString("faceModelUrl").isEmpty();
            }
        });
        JSONObject member = faces().getJSONObject(1);
        assertEquals("小明", member.getString("name"));
        assertEquals("2018-01-01", member.getString("birthday"));
        assertEquals(1, member.getInt("gender"));
        assertEquals("face-image", fetch(member.getString("faceImgUrl")));
        assertEquals("face-feature", fetch(member.getString("faceModelUrl")));
        assertEquals("星光幼儿园", new JSONObject(SharedPrefrenceUtil.getString(app, "re", "")).getString("qyCorpName"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return channel.consumerCount("student.sync.queue." + IMEI) == 1;
            }
        });
        connection.close();

        // Bound: setting faces first asks for an admin's phone login.
        click(activity.findViewById(R.id.set_face));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhoneLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("type", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unboundDeviceShowsServerMessageAndSetFaceOpensLocalList() throws Exception {
        // The stored binding names company 9, but the server has no binding for this device.
        SharedPrefrenceUtil.putString(app, "re", "{\"qycorpId\":9}");
        RegisterResultActivity activity = Robolectric.buildActivity(RegisterResultActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "该设备未绑定企业".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The default "x" would be returned if the key were removed, so getting "" proves that an
        // empty string was stored.
        assertEquals("", SharedPrefrenceUtil.getString(app, "re", "x"));
        click(activity.findViewById(R.id.set_face));
        assertEquals(FaceInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Lists every face record the server holds for this device's IMEI.
     */
    private JSONArray faces() throws Exception {
        return call("/tencent/qyUser/getAllFaceInfo", "imei", IMEI).getJSONArray("data");
    }

    /**
     * Creates the parent directories first; the text is written in the platform default charset.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private static String fetch(String path) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url("https://" + path).build()).execute().body().string();
    }
}
