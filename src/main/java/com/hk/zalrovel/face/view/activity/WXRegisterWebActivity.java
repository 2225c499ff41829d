/*
 * Reuses RegisterWXActivity's page and JavaScript bridge, but swaps in WXH5Interface. Through that
 * bridge the page reads type 1, and a successful login is handled here instead of in the parent.
 * On success the bridge call is posted to the UI thread, and finishWithCompany refreshes "re" from
 * HttpUtil.init. Whatever that request's outcome, the screen then returns the company with result
 * code 10. A failed login goes to the parent's login handling.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.lzy.okgo.callback.StringCallback;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 关联微信：与 RegisterWXActivity 同一页面和桥，页面类型为 1；
 * 登录成功后刷新 "re"，以结果码 10 和 "company" 返回设置页。
 */
public class WXRegisterWebActivity extends RegisterWXActivity {

    /**
     * Result code the calling screen checks to learn that a WeChat binding finished.
     */
    private static final int RESULT_BIND = 10;

    @Override
    protected H5Interface createH5Interface() {
        return new WXH5Interface(this);
    }

    /**
     * 重新查询设备的企业信息存入 "re"（设置页据此判断是否已关联微信），然后返回。
     */
    private void finishWithCompany(final String company) {
        // "re" is overwritten only when the reply has code 200. On a network error or another code
        // it keeps its old value, yet onAfter still returns the result.
        HttpUtil.init(DensityUtils.getImei(this), new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("code") == 200) {
                        SharedPrefrenceUtil.putString(WXRegisterWebActivity.this, "re", jsonObject.optString("data"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(WXRegisterWebActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                Intent intent = new Intent();
                intent.putExtra("company", company);
                setResult(RESULT_BIND, intent);
                finish();
            }
        });
    }

    public class WXH5Interface extends H5Interface {

        public WXH5Interface(Context context) {
            super(context);
        }

        @JavascriptInterface
        @Override
        public int gettype() {
            return 1;
        }

        @JavascriptInterface
        @Override
        public void login(boolean success, final String company) {
            if (success) {
                // JavaScript bridge methods are called off the UI thread, so the request and
                // finish are posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishWithCompany(company);
                    }
                });
            } else {
                // Failed logins keep the parent's behaviour unchanged.
                super.login(success, company);
            }
        }
    }
}
