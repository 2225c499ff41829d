/*
 * Hands each incoming intent to the SDK's handleIntent, which calls back onReq or onResp. onResp
 * keeps the code of a pay response and finishes the activity, and the code is posted as a PayEvent
 * from onDestroy.
 */
package com.hk.zalrovel.face.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hk.zalrovel.face.common.PayEvent;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付结果：以 PayEvent(errCode) 经 EventBus 通知等待支付的页面。
 * 在本页销毁时发出：此时下面的页面已重新开始（FaceInfoActivity 在 onRestart 才重新注册）。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    private Integer errCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.handleIntent(getIntent(), this);
    }

    /**
     * When the running activity is reused for a later result, setIntent keeps getIntent() current,
     * and the new intent goes through the same handler.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    /**
     * Any response finishes the activity, but only a pay response sets errCode. For other types
     * errCode stays null and onDestroy posts nothing.
     */
    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            errCode = resp.errCode;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (errCode != null) {
            EventBus.getDefault().post(new PayEvent(errCode));
        }
    }
}
