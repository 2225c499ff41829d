package com.hk.zalrovel.face.view.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.common.PayEvent;
import com.hk.zalrovel.face.helper.MyDatabaseHelper;
import com.hk.zalrovel.face.util.DensityUtils;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FaceInfoActivityTest extends MemberScreenTest {

    private FaceInfoActivity activity;

    private FaceInfoActivity open() {
        activity = open(FaceInfoActivity.class, new Intent(app, FaceInfoActivity.class));
        return activity;
    }

    /** The names the list shows, after a frame has laid it out. */
    private String shown(int recyclerId) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = activity.findViewById(recyclerId);
        if (rv.getVisibility() != View.VISIBLE) return "";
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return String.join(",", names);
    }

    private void waitShown(final int recyclerId, final String names) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return names.equals(shown(recyclerId));
            }
        });
    }

    @Test
    public void boundListsShowServerMembersAndSearchFilters() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        addMember("1", "小明", "");
        addMember("1", "小红", "");
        addMember("2", "王老师", "13900000002");
        open();
        waitShown(R.id.stu_recycler, "小明,小红");
        waitShown(R.id.sta_recycler, "管理员,王老师");

        EditText search = activity.findViewById(R.id.edit_search);
        search.setText("明");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitShown(R.id.stu_recycler, "小明");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.sta_no_data).getVisibility() == View.VISIBLE;
            }
        });

        click(activity.findViewById(R.id.btn_clear));
        waitShown(R.id.stu_recycler, "小明,小红");
        waitShown(R.id.sta_recycler, "管理员,王老师");
    }

    @Test
    public void comingBackFromAddingAMemberShowsTheFullListAgain() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        addMember("1", "小明", "");
        open();
        waitShown(R.id.stu_recycler, "小明");
        EditText search = activity.findViewById(R.id.edit_search);
        search.setText("红");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.stu_no_data).getVisibility() == View.VISIBLE;
            }
        });
        click(activity.findViewById(R.id.title_add));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).getNextStartedActivity() != null;
            }
        });
        // Meanwhile the member was added (AddInfoActivity and RegisterFaceActivity).
        addMember("1", "小红", "");
        comeBack(activity);
        assertEquals("", search.getText().toString());
        waitShown(R.id.stu_recycler, "小明,小红");
    }

    @Test
    public void tappingAMemberOpensTheirScreen() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        addMember("1", "小明", "");
        open();
        waitShown(R.id.stu_recycler, "小明");
        waitShown(R.id.sta_recycler, "管理员");
        RecyclerView stu = activity.findViewById(R.id.stu_recycler);
        click(stu.getChildAt(0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StudentInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("studentId", 0));
        RecyclerView sta = activity.findViewById(R.id.sta_recycler);
        click(sta.getChildAt(0));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersoninfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("id", 0));
        assertEquals(1001, started.getIntExtra("userId", 0));
    }

    @Test
    public void unboundShowsTheLocalMemberAndAllowsOnlyOne() throws Exception {
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stu_no_data).getVisibility());
        click(activity.findViewById(R.id.title_add));
        assertEquals(AddInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        SQLiteDatabase db = new MyDatabaseHelper(app, "faceinfo.db", null, 3).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("uid", 1);
        row.put("name", "李老师");
        row.put("mobile", "13900000003");
        row.put("type", 2);
        row.put("face", 2);
        db.insert("user", null, row);
        db.close();
        open();
        assertEquals("李老师", shown(R.id.sta_recycler));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stu_no_data).getVisibility());

        click(activity.findViewById(R.id.title_add));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("您还未登录，只能添加一个成员", text(d, R.id.content));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // 登录 asks the server for an application of this device: none, so the binding choice opens.
        click(d.findViewById(R.id.submit));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(ChoiseRegisterAcitivty.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pullToRefreshLoadsMembersAddedElsewhere() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        open();
        waitShown(R.id.sta_recycler, "管理员");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stu_no_data).getVisibility());
        addMember("1", "小明", "");

        View refresh = activity.findViewById(R.id.refresh);
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
        waitShown(R.id.stu_recycler, "小明");
    }

    @Test
    public void arrowsFoldAndUnfoldTheLists() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        open();
        settle();
        click(activity.findViewById(R.id.stu_arrow));
        frames();
        assertEquals(View.GONE, activity.findViewById(R.id.view_stu).getVisibility());
        click(activity.findViewById(R.id.sta_arrow));
        frames();
        assertEquals(View.GONE, activity.findViewById(R.id.view_sta).getVisibility());
        click(activity.findViewById(R.id.stu_arrow));
        frames();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_stu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_sta).getVisibility());
    }

    @Test
    public void regularCompanyShowsTheVipBannerAndWeChatTip() throws Exception {
        JSONObject re = bindDevice("星光幼儿园", "13800000001");
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_member).getVisibility());
        assertEquals("升级VIP", ((TextView) activity.findViewById(R.id.text_pay)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.view_tip).getVisibility());

        re = call("/stub/bindWx", "qycorpId", re.getString("qycorpId"), "corpId", "wwcorp01").getJSONObject("data");
        SharedPrefrenceUtil.putString(app, "re", re.toString());
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_tip).getVisibility());
        click(activity.findViewById(R.id.text_know));
        assertEquals(View.GONE, activity.findViewById(R.id.view_tip).getVisibility());
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.view_tip).getVisibility());
    }

    @Test
    public void tenthMemberOfARegularCompanyAsksToPay() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        for (int i = 1; i <= 8; i++) addMember("1", "学生" + i, "");
        open();
        click(activity.findViewById(R.id.title_add));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(activity).getNextStartedActivity();
                return i != null && i.getComponent().getClassName().equals(AddInfoActivity.class.getName());
            }
        });

        addMember("1", "学生9", "");
        click(activity.findViewById(R.id.title_add));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.pay_btn) != null;
            }
        });
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void payButtonHandsTheServersOrderToWeChatAndAPaidOrderMakesVip() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        for (int i = 1; i <= 9; i++) addMember("1", "学生" + i, "");
        installWeChat();
        open();
        settle();

        click(activity.findViewById(R.id.text_pay));
        Dialog pay = ShadowDialog.getLatestDialog();
        click(pay.findViewById(R.id.pay_btn));
        assertEquals("请先同意《服务协议》", ShadowToast.getTextOfLatestToast());
        ((CheckBox) pay.findViewById(R.id.check)).setChecked(true);
        click(pay.findViewById(R.id.pay_btn));
        Intent toWx = waitPayRequest();
        assertEquals("YOUR_WX_APP_ID", toWx.getStringExtra("_wxapi_payreq_appid"));
        assertEquals("Sign=WXPay", toWx.getStringExtra("_wxapi_payreq_packagevalue"));
        // The stand-in's prepay id is "wx" + the order number.
        String order = toWx.getStringExtra("_wxapi_payreq_prepayid").substring(2);

        // WeChat reports success before the server has the payment: the server says unpaid.
        EventBus.getDefault().post(new PayEvent(0));
        waitDialog("支付失败");

        String expire = call("/stub/payOrder", "outTradeNo", order).getJSONObject("data").getString("expireDate");
        EventBus.getDefault().post(new PayEvent(0));
        waitDialog("已成功为您续费/升级VIP，有效期至" + expire);
        assertEquals(1, new JSONObject(SharedPrefrenceUtil.getString(app, "re", "")).getInt("vip"));
        assertEquals(View.GONE, activity.findViewById(R.id.view_member).getVisibility());

        // VIP: the tenth member may be added.
        click(activity.findViewById(R.id.title_add));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(activity).getNextStartedActivity();
                return i != null && i.getComponent().getClassName().equals(AddInfoActivity.class.getName());
            }
        });

        EventBus.getDefault().post(new PayEvent(-2));
        assertEquals("支付失败！", text(ShadowDialog.getLatestDialog(), R.id.content));
    }

    @Test
    public void expiredLoginShowsTheServersMessageAndCloses() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        SharedPrefrenceUtil.putString(app, "token", "expired");
        open();
        Dialog d = waitDialog("登录已失效，请重新登录");
        click(d.findViewById(R.id.submit));
        assertTrue(activity.isFinishing());
    }
}
