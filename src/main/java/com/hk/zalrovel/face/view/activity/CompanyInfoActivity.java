/*
 * Shows the company's name, its administrator grid and a membership panel, and runs the VIP
 * purchase flow. onCreate registers with EventBus, wires the views, draws the panel from locally
 * stored membership state and then fetches company details using the corp id in the saved "re"
 * JSON record. Pressing pay opens a PayDialog whose callback asks the server for a prepaid order,
 * keeps its outTradeNo in orderId and hands a PayReq to the IWXAPI. The payment result later
 * arrives as a PayEvent on the main thread, which confirms that orderId with the server, saves the
 * returned record and redraws the panel. All three requests share one progress HUD.
 */
package com.hk.zalrovel.face.view.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.common.PayEvent;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.view.adapter.AdminAdapter;
import com.hk.zalrovel.face.view.dialog.PayDialog;
import com.hk.zalrovel.face.view.dialog.SingleDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.pili.uiarch.decorator.GridSpacingItemDecoration;
import com.pili.uiarch.utils.SharedPrefrenceUtil;
import com.pili.uiarch.widget.AlphaButton;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 企业详情
 */
public class CompanyInfoActivity extends BaseActivity {

    private TextView titleView;
    private TextView company, text_member;
    private ImageView btn_back, image_logo, image_member;
    private RelativeLayout view_nodata, view_member;
    private AlphaButton btn_pay;

    /**
     * Created in initView, then registered and used to send the payment request inside wxPay's
     * success callback.
     */
    private IWXAPI api;

    private AdminAdapter adapter;
    /**
     * Backing list handed to the adapter when it is built; initData appends each administrator
     * object to it.
     */
    private List<JSONObject> datas = new ArrayList<>();
    private RecyclerView recycler;
    private GridSpacingItemDecoration mGridItemDivider;

    /**
     * Set by wxPay from the server's outTradeNo just before the payment request is sent, and read
     * by onGetPayCode to confirm that same order.
     */
    private String orderId;

    /**
     * One HUD for every request: each onBefore shows it and each onAfter dismisses it, so
     * overlapping requests share a single spinner.
     */
    private KProgressHUD hud;

    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_info);
        // Registered before any request can start so a PayEvent is not missed; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        // initView must run first because initLayout and initData use the views and the adapter it
        // creates.
        initView();
        initLayout();
        initData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPayCode(final PayEvent event) {
        // Only a success code from the payment SDK leads to a server check; any other code shows a
        // failure dialog without a request.
        if (event.getErrcode().equals(BaseResp.ErrCode.ERR_OK)) {
            HttpUtil.wxPayOrder(orderId, new StringCallback() {
                @Override
                public void onBefore(BaseRequest request) {
                    hud.show();
                }

                @Override
                public void onSuccess(String s, Call call, Response response) {
                    try {
                        JSONObject object = new JSONObject(s);
                        // Two levels of result: code 200 means the request was handled, and status
                        // 1 inside data means the order was paid; any other status is reported as
                        // a failed payment.
                        if (object.optInt("code") == 200) {
                            JSONObject json = object.getJSONObject("data");
                            if (json.optInt("status") == 1) {
                                // Replaces the saved "re" record with the whole data object
                                // returned for the paid order, the same record initData reads the
                                // corp id from.
                                SharedPrefrenceUtil.putString(CompanyInfoActivity.this, "re", object.optString("data"));
                                SingleDialog mDialog = new SingleDialog(CompanyInfoActivity.this);
                                mDialog.setButtonText("确定");
                                mDialog.setContent("已成功为您续费/升级VIP，有效期至" + json.optString("expireDate"));
                                mDialog.getDialog().show();
                                // Redraws the membership panel and pay button after the saved
                                // record is replaced, for example switching the button from
                                // "开通VIP" to "续费VIP".
                                initLayout();
                            } else {
                                SingleDialog mDialog = new SingleDialog(CompanyInfoActivity.this);
                                mDialog.setButtonText("确定");
                                mDialog.setContent("支付失败");
                                mDialog.getDialog().show();
                            }
                        } else {
                            Toast.makeText(CompanyInfoActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    Toast.makeText(CompanyInfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAfter(String s, Exception e) {
                    hud.dismiss();
                }
            });
        } else {
            SingleDialog mDialog = new SingleDialog(this);
            mDialog.setButtonText("确定");
            mDialog.setContent("支付失败！");
            mDialog.getDialog().show();
        }
    }

    /**
     * 初始化界面
     */
    private void initView() {
        titleView = findViewById(R.id.titleView);
        company = findViewById(R.id.company);
        btn_back = findViewById(R.id.btn_back);
        text_member = findViewById(R.id.text_member);
        image_member = findViewById(R.id.image_member);
        image_logo = findViewById(R.id.image_logo);
        btn_pay = findViewById(R.id.btn_pay);
        recycler = findViewById(R.id.recycler);
        view_nodata = findViewById(R.id.view_nodata);
        view_member = findViewById(R.id.view_member);

        titleView.setText("企业详情");

        // 注册微信支付
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);

        // Five columns with a spacing of 10dp converted to pixels by DensityUtils.dip2px.
        recycler.setLayoutManager(new GridLayoutManager(this, 5));
        mGridItemDivider = new GridSpacingItemDecoration(5, DensityUtils.dip2px(this, 10), true);
        recycler.addItemDecoration(mGridItemDivider);
        adapter = new AdminAdapter(this, datas);
        recycler.setAdapter(adapter);

        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setDimAmount(0.5f);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new PayDialog is built on every click; its pay callback starts the order
                // request.
                PayDialog mDialog = new PayDialog(CompanyInfoActivity.this);
                mDialog.setOnPayClickListener(new PayDialog.OnPayClickListener() {
                    @Override
                    public void onPay() {
                        wxPay();
                    }
                });
                mDialog.getDialog().show();
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        try {
            // If the saved record is missing or not valid JSON, the constructor throws and the
            // outer catch skips the request, leaving the screen without company data.
            String qycorpId = new JSONObject(SharedPrefrenceUtil.getString(CompanyInfoActivity.this, "re", "")).optString("qycorpId");
            HttpUtil.getCompanyInfo(qycorpId, new StringCallback() {
                @Override
                public void onBefore(BaseRequest request) {
                    hud.show();
                }

                @Override
                public void onSuccess(String s, Call call, Response response) {
                    try {
                        JSONObject object = new JSONObject(s);
                        if (object.optInt("code") == 200) {
                            company.setText(object.getJSONObject("data").optString("corpName"));
                            // A missing administrators array throws here, so the catch below
                            // leaves the list and empty view as laid out.
                            JSONArray array = object.getJSONObject("data").getJSONArray("administrators");
                            for (int i = 0; i < array.length(); i++) {
                                datas.add(array.getJSONObject(i));
                            }
                            // An empty array hides the grid and shows the no-data view instead.
                            if (datas.size() > 0) {
                                adapter.setAdminAdapter(datas);
                                recycler.setVisibility(View.VISIBLE);
                                view_nodata.setVisibility(View.GONE);
                            } else {
                                recycler.setVisibility(View.GONE);
                                view_nodata.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toast.makeText(CompanyInfoActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    Toast.makeText(CompanyInfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAfter(String s, Exception e) {
                    hud.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化界面UI
     */
    private void initLayout() {
        // The logo is shown only when DensityUtils reports a WeChat binding.
        if (DensityUtils.isBindWX(CompanyInfoActivity.this)) {
            image_logo.setVisibility(View.VISIBLE);
        } else {
            image_logo.setVisibility(View.GONE);
        }
        // Membership level from DensityUtils: 0 offers opening VIP, 1 offers renewal and shows the
        // expiry date, 2 hides the pay button and panel for a permanently free company; any other
        // value leaves the views as laid out.
        switch (DensityUtils.getVip(CompanyInfoActivity.this)) {
            // 普通版
            case 0:
                view_member.setVisibility(View.VISIBLE);
                btn_pay.setVisibility(View.VISIBLE);
                btn_pay.setText("开通VIP");
                view_member.setBackgroundResource(R.mipmap.icon_member_guy);
                image_member.setImageResource(R.mipmap.icon_company_free);
                text_member.setText("开通享受无限量成员人脸考勤");
                text_member.setTextColor(Color.parseColor("#F2F7FA"));
                break;
            // 会员
            case 1:
                view_member.setVisibility(View.VISIBLE);
                btn_pay.setVisibility(View.VISIBLE);
                btn_pay.setText("续费VIP");
                view_member.setBackgroundResource(R.mipmap.icon_member_bg);
                image_member.setImageResource(R.mipmap.icon_company_member);
                text_member.setText("有效期至" + DensityUtils.getVipTime(CompanyInfoActivity.this));
                text_member.setTextColor(Color.parseColor("#FAD5AA"));
                break;
            // 免费
            case 2:
                view_member.setVisibility(View.GONE);
                btn_pay.setVisibility(View.GONE);
                view_member.setBackgroundResource(R.mipmap.icon_member_guy);
                image_member.setImageResource(R.mipmap.icon_company_free);
                text_member.setText("该企业可永久免费使用");
                text_member.setTextColor(Color.parseColor("#F2F7FA"));
                break;
            default:
                break;
        }
    }

    /**
     * 微信支付
     */
    private void wxPay() {
        // Asks the server to create an order for the stored corp id; the reply's data carries the
        // signed payment fields under "wx" and the order number as outTradeNo.
        HttpUtil.wxPay(DensityUtils.getCropId(CompanyInfoActivity.this), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("code") == 200) {
                        JSONObject json = object.getJSONObject("data").getJSONObject("wx");
                        // The app is registered with the SDK before sendReq so the request can be
                        // dispatched.
                        api.registerApp("WX_APP_ID_PLACEHOLDER");

                        PayReq request = new PayReq();
                        request.appId = json.optString("appId");
                        request.partnerId = json.optString("partnerId");
                        request.prepayId = json.optString("prepayId");
                        request.packageValue = json.optString("packageValue");
                        request.nonceStr = json.optString("nonceStr");
                        // Unlike the optString fields, which fall back to an empty string, a
                        // missing timeStamp throws, so the catch skips sending the request and
                        // orderId keeps its old value.
                        request.timeStamp = json.getString("timeStamp");
                        request.sign = json.optString("sign");

                        // 得到该订单的id
                        orderId = object.getJSONObject("data").optString("outTradeNo");

                        api.sendReq(request);
                    } else {
                        Toast.makeText(CompanyInfoActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(CompanyInfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so a destroyed activity receives no further
        // PayEvent.
        EventBus.getDefault().unregister(this);
    }
}
