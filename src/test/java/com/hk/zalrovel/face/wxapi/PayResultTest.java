/*
 * Tests a WeChat pay round trip against the member list screen. pay() makes the package manager
 * list WeChat with a pay-entry class and binds a device. It then opens FaceInfoActivity, ticks the
 * agreement box, taps pay and waits for the intent sent to com.tencent.mm. It decodes the PayReq
 * from that intent and leaves the list stopped. answer() sends a PayResp through the SDK to
 * WXPayEntryActivity, then restarts the list so its result handling runs. The face field links the
 * two, so pay() must run before any answer().
 */
package com.hk.zalrovel.face.wxapi;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.view.activity.FaceInfoActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayResultTest extends AppTest {

    /**
     * Set by pay() and moved through its lifecycle by answer() and the tests; answer() needs it
     * stopped so that restart is valid.
     */
    private ActivityController<FaceInfoActivity> face;

    /** Opens the member list, pays through the VIP link and returns the request WeChat was handed. */
    private PayReq pay() throws Exception {
        // WeChat is installed and names its pay screen.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.PayScreen");
        // After this the package manager reports WeChat as installed, with the pay-entry metadata
        // the SDK reads.
        shadowOf(app.getPackageManager()).installPackage(weChat);
        bindDevice("星光幼儿园", "13800000001");
        face = Robolectric.buildActivity(FaceInfoActivity.class).setup();
        click(face.get().findViewById(R.id.text_pay));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.check)).setChecked(true);
        // The intent to WeChat is started later, so the test polls for it. getNextStartedActivity
        // removes each intent it returns, so the one it finds is kept in the array.
        click(dialog.findViewById(R.id.pay_btn));
        final Intent[] toWeChat = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                toWeChat[0] = shadowOf(app).getNextStartedActivity();
                return toWeChat[0] != null;
            }
        });
        assertEquals("com.tencent.mm", toWeChat[0].getComponent().getPackageName());
        // WeChat covers the list.
        face.pause().stop();
        // Decoding the bundle back into a PayReq gives the test the prepayId it later uses to mark
        // the order paid on the stub server.
        PayReq req = new PayReq();
        req.fromBundle(toWeChat[0].getExtras());
        return req;
    }

    /** WeChat answers through the pay entry screen, which finishes and reveals the list again. */
    private void answer(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        args.bundle = bundle;
        // Robolectric only records the activity the SDK starts, so the next line builds
        // WXPayEntryActivity from that recorded intent.
        MMessageActV2.send(app, args);
        ActivityController<WXPayEntryActivity> entry = Robolectric.buildActivity(WXPayEntryActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // The entry screen must finish as soon as it has handed the response on.
        assertTrue(entry.get().isFinishing());
        // Android pauses the finishing activity, resumes the one it uncovers and only then stops
        // and destroys the finisher; this order keeps that sequence.
        entry.pause();
        face.restart().resume();
        entry.stop().destroy();
    }

    private void waitForDialog(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only a showing dialog whose content view holds exactly this text counts; a
                // dialog without R.id.content is skipped.
                Dialog d = ShadowDialog.getLatestDialog();
                return d.isShowing() && d.findViewById(R.id.content) != null
                        && text.equals(((TextView) d.findViewById(R.id.content)).getText().toString());
            }
        });
    }

    @Test
    public void paidOrderShowsVipDialog() throws Exception {
        PayReq req = pay();
        // WeChat reports success but the order is not paid yet.
        answer(0);
        // WeChat's success code alone is not enough; while the server order is unpaid the list
        // shows 支付失败 and VIP stays 0.
        waitForDialog("支付失败");
        assertEquals(0, DensityUtils.getVip(app));

        // The stub marks the order with this prepayId as paid and returns the expiry date that the
        // dialog and stored VIP time must match.
        String expire = call("/stub/payOrder", "prepayId", req.prepayId).getJSONObject("data").getString("expireDate");
        // The list is stopped again so that the second answer() can restart it the same way WeChat
        // covering it would.
        face.pause().stop();
        answer(0);
        waitForDialog("已成功为您续费/升级VIP，有效期至" + expire);
        assertEquals(1, DensityUtils.getVip(app));
        assertEquals(expire, DensityUtils.getVipTime(app));
    }

    @Test
    public void cancelledPayShowsFailure() throws Exception {
        pay();
        // -2 is the SDK's user-cancel code; this failure text ends in a full-width exclamation
        // mark, unlike the unpaid-order text above.
        answer(-2);
        waitForDialog("支付失败！");
    }
}
