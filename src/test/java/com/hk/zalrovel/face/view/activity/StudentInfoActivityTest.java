/*
 * Tests StudentInfoActivity, which loads a student by the "studentId" extra. Once the device is
 * bound, data and edits go through the server; with id 0 it reads the local SQLite user table.
 * Students and tags are created through the server with the stored token. The MemberScreenTest
 * helpers open screens, read the shown text and wait for requests, dialogs and started activities.
 * The tests cover display with tags and a watermark, and a student that does not exist. They also
 * cover rename, delete, the face-upload limit with WeChat payment, a local student and expired
 * logins.
 */
package com.hk.zalrovel.face.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.common.PayEvent;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One student's screen. */
public class StudentInfoActivityTest extends MemberScreenTest {

    /**
     * Holds the screen opened last, so shown(id) reads whatever open() returned most recently.
     */
    private StudentInfoActivity activity;

    private StudentInfoActivity open(int studentId) {
        activity = open(StudentInfoActivity.class, new Intent(app, StudentInfoActivity.class).putExtra("studentId", studentId));
        return activity;
    }

    private String shown(int id) {
        return shown(activity, id);
    }

    /**
     * Adds a member of type "1" through the server and returns its new id; tagIds is a
     * comma-joined list of tag ids.
     */
    private int addStudent(String name, int gender, String birthday, String tagIds) throws Exception {
        return call("/tencent/student/addStudentOruser", "imei", IMEI, "token", SharedPrefrenceUtil.getString(app, "token", ""),
                "type", "1", "realname", name, "gender", String.valueOf(gender), "birthday", birthday, "tagIds", tagIds)
                .getJSONObject("data").getInt("id");
    }

    /**
     * Creates a tag under the bound company and returns its id as a string, ready for joining into
     * tagIds.
     */
    private String tag(JSONObject re, String name) throws Exception {
        return call("/tencent/student-tag/createForApp", "corpId", re.getString("qycorpId"), "tagName", name,
                "token", SharedPrefrenceUtil.getString(app, "token", "")).getJSONObject("data").getString("id");
    }

    @Test
    public void boundStudentIsShownWithTagsAndAWatermarkedPhoto() throws Exception {
        JSONObject re = bindDevice("星光幼儿园", "13800000001");
        int id = addStudent("小红", 2, "2018-05-20", tag(re, "大班") + "," + tag(re, "美术"));
        giveFace(1, id);
        open(id);
        waitShown(activity, R.id.name, "小红");
        // The avatar shows the first character of the name, the status reads 已录入 because a face
        // was given, and gender 2 shows as 女.
        assertEquals("小|已录入|重新上传人脸信息|学生|女|2018-05-20", shown(R.id.avatar) + "|" + shown(R.id.status) + "|"
                + shown(R.id.reset) + "|" + shown(R.id.person) + "|" + shown(R.id.gender) + "|" + shown(R.id.birthday));
        // RecyclerView children exist only once laid out, so frames are run before the tags are
        // counted.
        frames();
        RecyclerView tags = activity.findViewById(R.id.recycler);
        assertEquals(2, tags.getChildCount());
        assertEquals("大班", ((TextView) tags.getChildAt(0).findViewById(R.id.tag_name)).getText().toString());

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.water_mark).getVisibility() == View.VISIBLE;
            }
        });
        click(activity.findViewById(R.id.img_face));
        // The logged-in admin's name and the last four digits of their phone.
        assertEquals("管理员0001", watermark(ShadowDialog.getLatestDialog()));

        click(activity.findViewById(R.id.choice_label));
        Intent labels = shadowOf(activity).getNextStartedActivity();
        assertEquals(LabelActivity.class.getName(), labels.getComponent().getClassName());
        // The label screen gets type 2, the student id and the current tags as a JSON array, here
        // two entries.
        assertEquals(2, labels.getIntExtra("type", 0));
        assertEquals(id, labels.getIntExtra("studentId", 0));
        assertEquals(2, new JSONArray(labels.getStringExtra("label")).length());
    }

    @Test
    public void tagsDoNothingWhenTheStudentDidNotLoad() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        // Id 404 matches no student. Once the requests are done, the tag row must start nothing
        // because nothing loaded.
        open(404);
        waitRequests();
        click(activity.findViewById(R.id.choice_label));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void renameChangesTheNameOnTheServer() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        int id = addStudent("小红", 2, "", "");
        open(id);
        waitShown(activity, R.id.name, "小红");
        // An empty birthday shows as 无生日.
        assertEquals("无生日", shown(R.id.birthday));
        click(activity.findViewById(R.id.name));
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText field = edit.findViewById(R.id.edit_name);
        assertEquals("小红", field.getText().toString());
        // An empty name shows the tip and keeps the dialog open; only a non-empty name is sent.
        field.setText("");
        click(edit.findViewById(R.id.submit));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tip).getVisibility());
        field.setText("王小丫");
        click(edit.findViewById(R.id.submit));
        waitShown(activity, R.id.name, "王小丫");
        // The avatar follows the new name's first character.
        assertEquals("王", shown(R.id.avatar));
        assertEquals("王小丫", member("/tencent/student/details", "studentId", id).getJSONObject("data").getString("realname"));
    }

    @Test
    public void deleteRemovesTheStudentOnTheServerAndItsLocalCopy() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        int id = addStudent("小红", 2, "", "");
        // The face data the main screen downloaded for this student.
        localRow("uid", id, "name", "小红", "type", 1);
        // The local image is named "1_" plus the server id, and it must be deleted along with the
        // row.
        File img = new File(app.getExternalFilesDir("face"), "register/imgs/1_" + id + ".jpg");
        img.getParentFile().mkdirs();
        img.createNewFile();
        open(id);
        waitShown(activity, R.id.name, "小红");
        click(activity.findViewById(R.id.delete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("您确定要删除该学生？", text(confirm, R.id.content));
        click(confirm.findViewById(R.id.submit));
        waitFinishing(activity);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("成员不存在", member("/tencent/student/details", "studentId", id).getString("msg"));
        // No local rows remain in the count for "1".
        assertEquals(0, localCount("1"));
        assertFalse(img.exists());
    }

    @Test
    public void faceReuploadIsNeverBlockedButAFirstUploadPastTheLimitAsksToPay() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        int withFace = addStudent("小红", 2, "", "");
        giveFace(1, withFace);
        // Ten students in all, only the first with a face. Re-uploading that face opens
        // registration directly, while a first upload for the last student asks for payment.
        for (int i = 1; i <= 8; i++) addStudent("学生" + i, 1, "", "");
        int noFace = addStudent("小明", 1, "", "");
        installWeChat();

        open(withFace);
        waitShown(activity, R.id.reset, "重新上传人脸信息");
        click(activity.findViewById(R.id.reset));
        Intent face = waitStarted(activity);
        assertEquals(RegisterFaceActivity.class.getName(), face.getComponent().getClassName());
        assertEquals(withFace, face.getIntExtra("id", 0));
        assertEquals("小红", face.getStringExtra("name"));
        assertEquals(1, face.getIntExtra("type", 0));

        open(noFace);
        waitShown(activity, R.id.name, "小明");
        assertEquals("上传人脸信息", shown(R.id.reset));
        click(activity.findViewById(R.id.reset));
        // The prepay id, minus its first two characters, is the order number the stub knows. The
        // stub supplies the expiry date expected in the renewal dialog.
        String order = pay(waitDialog(R.id.pay_btn, null)).getStringExtra("_wxapi_payreq_prepayid").substring(2);
        String expire = call("/stub/payOrder", "outTradeNo", order).getJSONObject("data").getString("expireDate");
        // Posting PayEvent(0) to the default EventBus leads to the renewal dialog, and "re" then
        // carries vip 1.
        EventBus.getDefault().post(new PayEvent(0));
        waitDialog("已成功为您续费/升级VIP，有效期至" + expire);
        assertEquals(1, new JSONObject(SharedPrefrenceUtil.getString(app, "re", "")).getInt("vip"));
        // After payment no registration screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unboundStudentComesFromTableUser() throws Exception {
        localRow("uid", 1, "name", "小明", "gander", "男", "birthday", "2019-01-02", "type", 1, "face", 1);
        // As the member list opens it: local rows have no id.
        open(0);
        assertEquals("小明|未录入|男|2019-01-02", shown(R.id.name) + "|" + shown(R.id.status) + "|"
                + shown(R.id.gender) + "|" + shown(R.id.birthday));
        // A member without a face shows its status in red (#EC3636).
        assertEquals(Color.parseColor("#EC3636"), ((TextView) activity.findViewById(R.id.status)).getCurrentTextColor());
        // Locally stored students have no tags row.
        assertEquals(View.GONE, activity.findViewById(R.id.choice_label).getVisibility());

        click(activity.findViewById(R.id.reset));
        Intent face = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterFaceActivity.class.getName(), face.getComponent().getClassName());
        assertEquals("小明", face.getStringExtra("name"));

        click(activity.findViewById(R.id.delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.submit));
        // The local delete completes at once, so the toast and finishing are checked without
        // waiting.
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(0, localCount("1"));
    }

    @Test
    public void expiredLoginClosesThisAndTheMemberList() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        final int id = addStudent("小红", 2, "", "");
        // The shared check reopens the screen through this Callable whenever it needs one.
        expiredLoginClosesWithTheList(new Callable<Activity>() {
            public Activity call() {
                return open(id);
            }
        });
    }
}
