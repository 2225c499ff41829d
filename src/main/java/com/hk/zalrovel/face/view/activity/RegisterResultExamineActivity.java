/*
 * Shows a submitted application for a company and lets the user withdraw it. Tapping recall fills
 * and shows a DuadDialog. Confirming it calls cancel with the "approvalId" intent extra, which
 * posts through HttpUtil.setCancelCompany while hud spins. Only a code 200 reply shows a success
 * toast and leaves the screen; other replies show the server's "msg".
 */
package com.hk.zalrovel.face.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.view.dialog.DuadDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.pili.uiarch.widget.AlphaButton;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class RegisterResultExamineActivity extends BaseActivity {
    private TextView titleView;
    private ImageView btn_back;
    private ImageView qr;
    private AlphaButton btn_backmain;
    private TextView text_company;
    private KProgressHUD hud;
    private LinearLayout recall;
    /**
     * Created once in initView and reused for every recall tap; its submit listener is registered
     * once.
     */
    private DuadDialog duadDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_examine_result);
        initView();
    }

    private void initView() {
        titleView = findViewById(R.id.titleView);
        btn_back = findViewById(R.id.btn_back);
        text_company = findViewById(R.id.text_company);
        btn_backmain = findViewById(R.id.btn_backmain);
        recall = findViewById(R.id.recall);
        qr = findViewById(R.id.qr);
        titleView.setText("登录");
        // Must exist before setOnDialogClickListener is called further down in initView.
        duadDialog = new DuadDialog(this);

        // Shown in onBefore and dismissed in onAfter of the cancel request.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setDimAmount(0.5f);

        text_company.setText(getIntent().getStringExtra("company"));

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        btn_backmain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        recall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens only when DensityUtils.isFastClick() returns true.
                if (DensityUtils.isFastClick()) {
                    // Content and button text are set before each show, because the dialog
                    // instance is shared.
                    duadDialog.setContent("您是否确定要撤回申请？");
                    duadDialog.setButtonText("确认");
                    duadDialog.getDialog().show();
                }
            }
        });

        duadDialog.setOnDialogClickListener(new DuadDialog.OnDialogClickListener() {
            @Override
            public void onSubmit() {
                // The extra is read at confirm time. If it was never supplied, null is passed to
                // cancel.
                cancel(getIntent().getStringExtra("approvalId"));
            }
        });
    }

    private void cancel(String id) {
        HttpUtil.setCancelCompany(id, new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // optInt gives 0 for a missing code, so such a reply counts as a failure and
                    // the screen stays open.
                    if (jsonObject.optInt("code") == 200) {
                        Toast.makeText(RegisterResultExamineActivity.this, "撤回成功", Toast.LENGTH_SHORT).show();
                        // Leaves the screen only after the withdrawal is confirmed.
                        onBackPressed();
                    } else {
                        Toast.makeText(RegisterResultExamineActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(RegisterResultExamineActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                // Runs after both success and error, so the spinner never stays up after the
                // request ends.
                hud.dismiss();
            }
        });
    }

    @Override
    void afterRequestPermission(int requestCode, boolean result) {

    }
}
