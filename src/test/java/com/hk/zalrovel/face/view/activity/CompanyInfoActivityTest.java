/*
 * Tests the company details screen: company name, admin list, VIP banner and the VIP pay dialog.
 * Payment outcomes are fed in by posting PayEvent on EventBus's default bus, as the WeChat
 * callback would. After a success the screen asks the server whether the order is paid. The JSON
 * stored under the re preference carries the company id, its vip flag and its corpId, and tests
 * rewrite it to choose which layout the screen shows.
 */
package com.hk.zalrovel.face.view.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.common.PayEvent;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class CompanyInfoActivityTest extends AppTest {

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Polls until the latest dialog is showing and its content view holds exactly this text. The
     * null checks keep it polling while no dialog, or one without a content view, is up.
     */
    private void waitForDialog(final String content) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.content) != null
                        && content.equals(text(dialog.findViewById(R.id.content)));
            }
        });
    }

    @Test
    public void showsCompanyAdminsAndVipBanner() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        // Adds a second staff member flagged as manager, so the admin list has two rows: the
        // binding's admin first, then this one.
        call("/tencent/student/addStudentOruser", "imei", IMEI, "token", SharedPrefrenceUtil.getString(app, "token", ""),
                "type", "2", "realname", "王老师", "mobile", "13800000002", "isManager", "1");
        final CompanyInfoActivity activity = Robolectric.buildActivity(CompanyInfoActivity.class).setup().get();
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The list loads asynchronously, so its child count is polled.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return recycler.getChildCount() == 2;
            }
        });
        assertEquals("企业详情", text(activity.findViewById(R.id.titleView)));
        assertEquals("星光幼儿园", text(activity.findViewById(R.id.company)));
        assertEquals("管理员", text(recycler.getChildAt(0).findViewById(R.id.name)));
        assertEquals("王老师", text(recycler.getChildAt(1).findViewById(R.id.name)));
        assertEquals("开通VIP", text(activity.findViewById(R.id.btn_pay)));
        // A regular company shows no logo.
        assertEquals(View.GONE, activity.findViewById(R.id.image_logo).getVisibility());
    }

    @Test
    public void payNeedsTheAgreementAndCountsOnlyAPaidOrder() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        final CompanyInfoActivity activity = Robolectric.buildActivity(CompanyInfoActivity.class).setup().get();
        click(activity.findViewById(R.id.btn_pay));
        Dialog pay = ShadowDialog.getLatestDialog();
        // Without the agreement box ticked, pay is refused with a toast.
        click(pay.findViewById(R.id.pay_btn));
        assertEquals("请先同意《服务协议》", ShadowToast.getTextOfLatestToast());
        ((CheckBox) pay.findViewById(R.id.check)).setChecked(true);
        click(pay.findViewById(R.id.pay_btn));
        // The order number the app hands to WeChat with the PayReq.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // orderId is a private field read through reflection. It turns non-null once the
                // server has created the order.
                return ReflectionHelpers.getField(activity, "orderId") != null;
            }
        });
        String order = ReflectionHelpers.getField(activity, "orderId");

        // A -2 event fails on the app side with the message ending in "！", which differs from the
        // server-side failure message that follows.
        EventBus.getDefault().post(new PayEvent(-2));
        waitForDialog("支付失败！");
        // WeChat reports success, but the billing side has not seen the money.
        EventBus.getDefault().post(new PayEvent(0));
        waitForDialog("支付失败");

        // Marks the order paid on the server and returns its expiry, which the next success event
        // must show.
        String expire = call("/stub/payOrder", "outTradeNo", order).getJSONObject("data").getString("expireDate");
        EventBus.getDefault().post(new PayEvent(0));
        waitForDialog("已成功为您续费/升级VIP，有效期至" + expire);
        assertEquals("续费VIP", text(activity.findViewById(R.id.btn_pay)));
        assertEquals("有效期至" + expire, text(activity.findViewById(R.id.text_member)));
        // The stored binding JSON is rewritten with vip 1.
        assertEquals(1, new JSONObject(SharedPrefrenceUtil.getString(app, "re", "")).getInt("vip"));
    }

    @Test
    public void freeWeChatCompanyHasNoPayButton() throws Exception {
        JSONObject re = bindDevice("星光幼儿园", "13800000001");
        // vip 2 together with a non-empty corpId selects the layout that hides the member view and
        // the pay button and shows the logo.
        re.put("vip", 2).put("corpId", "wx-corp-1");
        SharedPrefrenceUtil.putString(app, "re", re.toString());
        CompanyInfoActivity activity = Robolectric.buildActivity(CompanyInfoActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.view_member).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_pay).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_logo).getVisibility());
    }

    @Test
    public void unknownCompanyShowsTheServersMessage() throws Exception {
        // Company id 99 is unknown to the server, which answers with an error that the screen
        // shows as a toast.
        SharedPrefrenceUtil.putString(app, "re", "{\"qycorpId\":99,\"qyCorpName\":\"旧企业\",\"corpId\":\"\",\"vip\":0}");
        Robolectric.buildActivity(CompanyInfoActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "企业不存在".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
