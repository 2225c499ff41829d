/*
 * Drives the staff-member detail screen under Robolectric. Each test seeds a bound device, server
 * members or local rows, then opens the screen with the id and userId extras. It then checks the
 * shown fields and what admin toggling, renaming, deletion and face upload change on screen, on
 * the server and in the local user table. The activity field holds the screen opened last, so
 * shown and assertAdmin read from it, and a second open in the same test moves them to the new
 * screen.
 */
package com.hk.zalrovel.face.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.common.PayEvent;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One staff member's screen. */
public class PersoninfoActivityTest extends MemberScreenTest {

    /**
     * Set on every open; shown and assertAdmin read it, so a test must open a screen before
     * calling them.
     */
    private PersoninfoActivity activity;

    /** As the member list opens it for a staff row. */
    private PersoninfoActivity open(int id, int userId) {
        // Builds the screen from the same extras the member list passes; tests that need no user
        // id pass 0 for userId.
        activity = open(PersoninfoActivity.class, new Intent(app, PersoninfoActivity.class)
                .putExtra("id", id).putExtra("userId", userId));
        return activity;
    }

    private String shown(int id) {
        return shown(activity, id);
    }

    /**
     * The remove button doubles as the admin toggle: its label offers the opposite of the current
     * role, and the img_admin badge is VISIBLE only for an admin and GONE (not INVISIBLE)
     * otherwise.
     */
    private void assertAdmin(boolean admin) {
        assertEquals(admin ? "解除管理员" : "设置为管理员", shown(R.id.remove));
        assertEquals(admin ? View.VISIBLE : View.GONE, activity.findViewById(R.id.img_admin).getVisibility());
    }

    @Test
    public void loggedInAdminIsShownWithBadgeAndWatermarkedPhotoButCannotDeleteThemself() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        SharedPrefrenceUtil.putInt(app, "uid", 1);
        giveFace(2, 1);
        // The id passed here equals the uid 1 stored above, which is the case where the test
        // expects the delete button to be GONE.
        open(1, 1001);
        waitShown(activity, R.id.name, "管理员");
        // Joining four fields gives one assertion that shows every mismatch at once; the avatar
        // holds the name's first character, 管 from 管理员.
        assertEquals("管|13800000001|老师|已录入", shown(R.id.avatar) + "|" + shown(R.id.phone) + "|"
                + shown(R.id.person) + "|" + shown(R.id.status));
        assertAdmin(true);
        assertEquals(View.GONE, activity.findViewById(R.id.delete).getVisibility());
        // The watermark becomes visible only after asynchronous loading, so the test polls instead
        // of asserting at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.water_mark).getVisibility() == View.VISIBLE;
            }
        });
        click(activity.findViewById(R.id.img_face));
        assertEquals("管理员0001", watermark(ShadowDialog.getLatestDialog()));

        // The company's only admin keeps the role.
        click(activity.findViewById(R.id.remove));
        // The refusal arrives as a toast after a server round trip; afterwards the role and its
        // label are unchanged.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "至少保留一名管理员".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertAdmin(true);
    }

    @Test
    public void adminRoleIsGivenAndTakenOnTheServer() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        JSONObject wang = addMember("2", "王老师", "13900000002");
        final int id = wang.getInt("id");
        // Gives the local row isManager 2 under the server-assigned id, so the counts below can
        // follow the local copy as it changes between 2 (not admin) and 1 (admin).
        localRow("uid", id, "name", "王老师", "type", 2, "isManager", 2);
        open(id, wang.getInt("userId"));
        waitShown(activity, R.id.remove, "设置为管理员");
        assertAdmin(false);

        click(activity.findViewById(R.id.remove));
        // Granting shows a result dialog that must be dismissed through submit; the later revoke
        // only waits for its dialog.
        click(waitDialog("设置管理员成功").findViewById(R.id.submit));
        assertAdmin(true);
        // Server and local table must agree: isAdministrator 1 on the server and exactly one local
        // row with isManager 1.
        assertEquals(1, member("/tencent/qyUser/details", "id", id).getJSONObject("data").getInt("isAdministrator"));
        assertEquals(1, localCount("isManager = 1"));

        click(activity.findViewById(R.id.remove));
        waitDialog("解除管理员成功");
        assertAdmin(false);
        assertEquals(2, member("/tencent/qyUser/details", "id", id).getJSONObject("data").getInt("isAdministrator"));
        assertEquals(1, localCount("isManager = 2"));
    }

    @Test
    public void renameChangesTheNameOnTheServer() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        int id = addMember("2", "王老师", "13900000002").getInt("id");
        // userId 0: renaming needs only the member id.
        open(id, 0);
        waitShown(activity, R.id.name, "王老师");
        click(activity.findViewById(R.id.name));
        // Right after the tap, the latest dialog is the rename editor, and its edit_name field
        // takes the new name.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_name)).setText("王芳");
        click(edit.findViewById(R.id.submit));
        waitShown(activity, R.id.name, "王芳");
        // The avatar follows the new name, so it shows 王 for 王芳.
        assertEquals("王", shown(R.id.avatar));
        assertEquals("王芳", member("/tencent/qyUser/details", "id", id).getJSONObject("data").getString("name"));
    }

    @Test
    public void deleteRemovesTheTeacherOnTheServerAndTheirFaceFiles() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        int id = addMember("2", "王老师", "13900000002").getInt("id");
        localRow("uid", id, "name", "王老师", "type", 2);
        // An empty feature file under the app's external face directory, so the test can check
        // that deleting the member removes it.
        File feature = new File(app.getExternalFilesDir("face"), "register/features/2_" + id);
        feature.getParentFile().mkdirs();
        feature.createNewFile();
        open(id, 0);
        waitShown(activity, R.id.name, "王老师");
        click(activity.findViewById(R.id.delete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("您确定要删除该老师？", text(confirm, R.id.content));
        click(confirm.findViewById(R.id.submit));
        // A confirmed delete closes the screen, so the toast, the server lookup and the local and
        // file checks below run only after it finishes.
        waitFinishing(activity);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("成员不存在", member("/tencent/qyUser/details", "id", id).getString("msg"));
        // The condition "1" matches every row, so this expects the local table to be empty.
        assertEquals(0, localCount("1"));
        assertFalse(feature.exists());
    }

    @Test
    public void faceUploadPastTheLimitAsksToPayAndAReuploadStartsTheFaceScreen() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        SharedPrefrenceUtil.putInt(app, "uid", 1);
        // Eight extra teachers plus 王老师 make nine members; the test expects this to push the face
        // upload past the limit, so the tap shows the pay dialog.
        for (int i = 1; i <= 8; i++) addMember("2", "老师" + i, "1390000001" + i);
        int last = addMember("2", "王老师", "13900000002").getInt("id");
        installWeChat();

        open(last, 0);
        waitShown(activity, R.id.name, "王老师");
        assertEquals("上传人脸信息", shown(R.id.reset));
        click(activity.findViewById(R.id.reset));
        pay(waitDialog(R.id.pay_btn, null));
        // WeChat says paid, but the server has no payment for the order.
        EventBus.getDefault().post(new PayEvent(0));
        waitDialog("支付失败");
        EventBus.getDefault().post(new PayEvent(-1));
        waitDialog("支付失败！");

        // The second half reopens the logged-in admin with a face. There the button offers a
        // re-upload, and tapping it starts RegisterFaceActivity directly instead of asking for
        // payment.
        giveFace(2, 1);
        open(1, 1001);
        waitShown(activity, R.id.reset, "重新上传人脸信息");
        click(activity.findViewById(R.id.reset));
        Intent face = waitStarted(activity);
        assertEquals(RegisterFaceActivity.class.getName(), face.getComponent().getClassName());
        assertEquals("1|管理员|2|1", face.getIntExtra("id", 0) + "|" + face.getStringExtra("name") + "|"
                + face.getIntExtra("type", 0) + "|" + face.getIntExtra("isManager", 0));
    }

    @Test
    public void unboundTeacherComesFromTableUser() throws Exception {
        localRow("uid", 1, "name", "李老师", "mobile", "13900000002", "isManager", 2, "type", 2, "face", 1);
        open(0, 0);
        assertEquals("李老师|13900000002|未录入", shown(R.id.name) + "|" + shown(R.id.phone) + "|" + shown(R.id.status));
        assertAdmin(false);
        // With no bound device the toggle is handled locally: the dialog and the local update are
        // checked at once, with no waiting.
        click(activity.findViewById(R.id.remove));
        assertEquals("设置管理员成功", text(ShadowDialog.getLatestDialog(), R.id.content));
        assertEquals(1, localCount("isManager = 1"));
        assertAdmin(true);

        click(activity.findViewById(R.id.reset));
        // The face screen starts synchronously here, so the intent is read without polling.
        Intent face = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterFaceActivity.class.getName(), face.getComponent().getClassName());
        assertEquals("李老师", face.getStringExtra("name"));
        assertEquals(2, face.getIntExtra("type", 0));

        click(activity.findViewById(R.id.delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.submit));
        // An unbound delete finishes the screen and empties the local table at once, without a
        // server call.
        assertTrue(activity.isFinishing());
        assertEquals(0, localCount("1"));
    }

    @Test
    public void expiredLoginClosesThisAndTheMemberList() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        // The base helper gets a callable that opens this screen, so it can check that an expired
        // login closes this screen and the member list together.
        expiredLoginClosesWithTheList(new Callable<Activity>() {
            public Activity call() {
                return open(1, 1001);
            }
        });
    }
}
