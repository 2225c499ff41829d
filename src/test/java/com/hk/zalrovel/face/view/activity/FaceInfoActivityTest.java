/*
 * Tests the member list screen, with its student and staff lists, search, pull to refresh,
 * folding, VIP banner, member limit and pay flow. A bound device lists the server's members, and
 * an unbound one lists its single local row. Reads go through names(), which moves the clock and
 * idles the main looper before looking at rows, so asynchronous loads and layouts have landed.
 * waitNames polls names() until the expected comma-joined string appears. All helpers use the
 * shared activity field, which each test sets from openList().
 */
package com.hk.zalrovel.face.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.common.PayEvent;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The member list. */
public class FaceInfoActivityTest extends MemberScreenTest {

    /**
     * Set from openList() and replaced whenever a test reopens the list.
     */
    private FaceInfoActivity activity;

    /** The names a list shows, after a frame has laid it out. */
    private String names(int recyclerId) {
        // Moves time 50 ms and runs the main looper so posted work and layout happen. Since
        // waitNames calls this on every poll, waiting also moves time forward.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = activity.findViewById(recyclerId);
        // A hidden list reads as "", the same as an empty one, so the string alone cannot tell the
        // two apart.
        if (rv.getVisibility() != View.VISIBLE) return "";
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        // Rows are joined in screen order, giving for example "小明,小红".
        return String.join(",", names);
    }

    private void waitNames(final int recyclerId, final String names) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names.equals(names(recyclerId));
            }
        });
    }

    private void search(String text) {
        EditText search = activity.findViewById(R.id.edit_search);
        search.setText(text);
        // The search runs from the editor action sent right after the text, as the keyboard's
        // search key would trigger it.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void waitVisible(final int id) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    private void assertStarted(Class<?> screen) throws Exception {
        assertEquals(screen.getName(), waitStarted(activity).getComponent().getClassName());
    }

    @Test
    public void boundListsShowTheServersMembersAndSearchFiltersThem() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        // 小明 gets a face through the id the server returned, and 小红 does not, so the two rows use
        // different layouts.
        giveFace(1, addMember("1", "小明", "").getInt("id"));
        addMember("1", "小红", "");
        addMember("2", "王老师", "13900000002");
        activity = openList();
        waitNames(R.id.stu_recycler, "小明,小红");
        RecyclerView students = activity.findViewById(R.id.stu_recycler);
        // A row with a face shows the photo (item_faceinfo_have), one without the name's first letter.
        assertTrue(students.getChildAt(0).findViewById(R.id.thumb_avatar) != null);
        assertEquals("已录入", shown(students.getChildAt(0).findViewById(R.id.status)));
        assertEquals("小", shown(students.getChildAt(1).findViewById(R.id.avatar)));
        assertEquals("未录入", shown(students.getChildAt(1).findViewById(R.id.status)));
        // The staff list shows the binding's admin before the added staff member.
        waitNames(R.id.sta_recycler, "管理员,王老师");

        search("明");
        waitNames(R.id.stu_recycler, "小明");
        // The filter matches no staff, so the staff empty view shows.
        waitVisible(R.id.sta_no_data);
        click(activity.findViewById(R.id.btn_clear));
        waitNames(R.id.stu_recycler, "小明,小红");
        waitNames(R.id.sta_recycler, "管理员,王老师");

        // Coming back from adding a member: the search is cleared and the list reloaded.
        search("红");
        waitNames(R.id.stu_recycler, "小红");
        // The add screen opens while a search is active. A member added on the server meanwhile
        // must appear on return, with the search cleared.
        click(activity.findViewById(R.id.title_add));
        assertStarted(AddInfoActivity.class);
        addMember("1", "小刚", "");
        comeBack(activity);
        assertEquals("", shown(activity, R.id.edit_search));
        waitNames(R.id.stu_recycler, "小明,小红,小刚");
        waitNames(R.id.sta_recycler, "管理员,王老师");

        // Taps the second student row. The studentId extra carries that row's server id, asserted
        // as 3.
        click(((RecyclerView) activity.findViewById(R.id.stu_recycler)).getChildAt(1));
        Intent started = waitStarted(activity);
        assertEquals(StudentInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("studentId", 0));
        click(((RecyclerView) activity.findViewById(R.id.sta_recycler)).getChildAt(0));
        started = waitStarted(activity);
        assertEquals(PersoninfoActivity.class.getName(), started.getComponent().getClassName());
        // A staff row passes both its id and its userId.
        assertEquals(1, started.getIntExtra("id", 0));
        assertEquals(1001, started.getIntExtra("userId", 0));
    }

    @Test
    public void unboundShowsTheLocalMemberAndAllowsOnlyOne() throws Exception {
        activity = openList();
        // Unbound and with no local row, the student empty view shows and adding is allowed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stu_no_data).getVisibility());
        click(activity.findViewById(R.id.title_add));
        assertStarted(AddInfoActivity.class);

        // A local staff row with face 2 is shown as entered.
        localRow("uid", 1, "name", "李老师", "type", 2, "face", 2);
        activity = openList();
        assertEquals("李老师", names(R.id.sta_recycler));
        assertEquals("已录入", shown(((RecyclerView) activity.findViewById(R.id.sta_recycler)).getChildAt(0)
                .findViewById(R.id.status)));
        // With one local member, add opens a dialog instead of the add screen.
        click(activity.findViewById(R.id.title_add));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("您还未登录，只能添加一个成员", text(d, R.id.content));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // 登录: the server has no application of this device, so the binding choice opens.
        click(d.findViewById(R.id.submit));
        assertStarted(ChoiseRegisterAcitivty.class);
        // Choosing login also closes this list.
        assertTrue(activity.isFinishing());
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String shown(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void pullToRefreshLoadsMembersAddedElsewhere() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        activity = openList();
        waitNames(R.id.sta_recycler, "管理员");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stu_no_data).getVisibility());
        addMember("1", "小明", "");
        View refresh = activity.findViewById(R.id.refresh);
        // A synthetic drag: down at y 10, moves to 100 and then 400, up at 400, 50 ms apart, all
        // sharing downTime t. The 390-pixel pull triggers the refresh that loads the student added
        // on the server.
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
        waitNames(R.id.stu_recycler, "小明");
    }

    @Test
    public void arrowsFoldAndUnfoldTheLists() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        activity = openList();
        click(activity.findViewById(R.id.stu_arrow));
        // A frame runs after each click before the fold state is read.
        frames();
        assertEquals(View.GONE, activity.findViewById(R.id.view_stu).getVisibility());
        click(activity.findViewById(R.id.sta_arrow));
        frames();
        assertEquals(View.GONE, activity.findViewById(R.id.view_sta).getVisibility());
        // Unfolding students leaves staff folded, so the two arrows act independently.
        click(activity.findViewById(R.id.stu_arrow));
        frames();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_stu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_sta).getVisibility());
    }

    @Test
    public void regularCompanyShowsTheVipBannerAndWeChatOneTheTip() throws Exception {
        JSONObject re = bindDevice("星光幼儿园", "13800000001");
        activity = openList();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_member).getVisibility());
        // A regular company shows the upgrade banner and no tip.
        assertEquals("升级VIP", shown(activity, R.id.text_pay));
        assertEquals(View.GONE, activity.findViewById(R.id.view_tip).getVisibility());

        // Stores the binding JSON returned after a WeChat corp id is attached, so the next list
        // opens as a WeChat company.
        SharedPrefrenceUtil.putString(app, "re", call("/stub/bindWx", "qycorpId", re.getString("qycorpId"),
                "corpId", "wwcorp01").getString("data"));
        activity = openList();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_tip).getVisibility());
        click(activity.findViewById(R.id.text_know));
        assertEquals(View.GONE, activity.findViewById(R.id.view_tip).getVisibility());
        // The dismissed tip stays hidden in a new instance, so the dismissal outlives the
        // activity.
        activity = openList();
        assertEquals(View.GONE, activity.findViewById(R.id.view_tip).getVisibility());
    }

    @Test
    public void tenthMemberOfARegularCompanyAsksToPay() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        // With eight students the add button still opens the add screen; after a ninth it shows
        // the pay dialog instead.
        for (int i = 1; i <= 8; i++) addMember("1", "学生" + i, "");
        activity = openList();
        click(activity.findViewById(R.id.title_add));
        assertStarted(AddInfoActivity.class);

        addMember("1", "学生9", "");
        click(activity.findViewById(R.id.title_add));
        // Waits for a dialog holding the pay button; null means no content text is checked.
        waitDialog(R.id.pay_btn, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void payButtonHandsTheServersOrderToWeChatAndAPaidOrderMakesVip() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        // Nine students put the company at the limit, so VIP is what unlocks the add below.
        for (int i = 1; i <= 9; i++) addMember("1", "学生" + i, "");
        // A WeChat install is needed for the pay request to be handed to WeChat.
        installWeChat();
        activity = openList();
        click(activity.findViewById(R.id.text_pay));
        Dialog payDialog = ShadowDialog.getLatestDialog();
        click(payDialog.findViewById(R.id.pay_btn));
        assertEquals("请先同意《服务协议》", ShadowToast.getTextOfLatestToast());
        // The intent sent to WeChat carries the PayReq fields as extras.
        Intent toWx = pay(payDialog);
        assertEquals("YOUR_WX_APP_ID", toWx.getStringExtra("_wxapi_payreq_appid"));
        assertEquals("Sign=WXPay", toWx.getStringExtra("_wxapi_payreq_packagevalue"));
        // The stand-in's prepay id is "wx" + the order number.
        String order = toWx.getStringExtra("_wxapi_payreq_prepayid").substring(2);

        // WeChat reports success before the server has the payment: the server says unpaid.
        EventBus.getDefault().post(new PayEvent(0));
        waitDialog("支付失败");
        String expire = call("/stub/payOrder", "outTradeNo", order).getJSONObject("data").getString("expireDate");
        EventBus.getDefault().post(new PayEvent(0));
        // Once the order is paid on the server, the same success event shows the expiry and stores
        // vip 1.
        waitDialog("已成功为您续费/升级VIP，有效期至" + expire);
        assertEquals(1, new JSONObject(SharedPrefrenceUtil.getString(app, "re", "")).getInt("vip"));
        assertEquals(View.GONE, activity.findViewById(R.id.view_member).getVisibility());
        // VIP: the tenth member may be added.
        click(activity.findViewById(R.id.title_add));
        assertStarted(AddInfoActivity.class);

        // Even after VIP, a -2 event still shows the app-side failure dialog.
        EventBus.getDefault().post(new PayEvent(-2));
        assertEquals("支付失败！", text(ShadowDialog.getLatestDialog(), R.id.content));
    }

    @Test
    public void expiredLoginShowsTheServersMessageAndCloses() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        // The server rejects this token, and the list shows the server's message in a dialog whose
        // submit closes the list.
        SharedPrefrenceUtil.putString(app, "token", "expired");
        activity = openList();
        click(waitDialog("登录已失效，请重新登录").findViewById(R.id.submit));
        assertTrue(activity.isFinishing());
    }
}
