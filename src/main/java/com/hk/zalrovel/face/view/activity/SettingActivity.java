/*
 * Settings screen whose rows depend on locally stored state: the "re" preference decides whether
 * the device counts as bound to a company, and DensityUtils supplies the membership tier and the
 * WeChat binding. Row taps open other screens. Unbinding the device and linking WeChat both first
 * pass a FaceLoginActivity check and continue in onActivityResult, keyed by request codes 100, 200
 * and 300. Unbinding asks for confirmation, calls the logout API, then clears the token, "re",
 * uid, the local face folder and the user table. initLayout runs on create and again on every
 * restart, so the rows reflect changes made on other screens.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.util.PickerViewUtil;
import com.hk.zalrovel.face.view.dialog.DuadDialog;
import com.hk.zalrovel.face.view.dialog.SingleDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.pili.uiarch.utils.SharedPrefrenceUtil;
import com.pili.uiarch.widget.AlphaTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity {

    private RelativeLayout relation;
    private RelativeLayout camera;
    private RelativeLayout company;
    private AlphaTextView remove;
    private ImageView image_logo;

    private ImageView image_member;
    private TextView text_member;
    private TextView text_company;
    private TextView text_camera;
    private LinearLayout view_member;
    private RelativeLayout about;
    private TextView titleView;
    private ImageView btn_back;
    private RelativeLayout contact;
    /**
     * Confirmation dialog for unbinding; its submit starts loginout.
     */
    private DuadDialog duadDialog;
    /**
     * One-button notice shown when the face check returns result code 5.
     */
    private SingleDialog singleDialog;
    /**
     * Shown in onBefore and dismissed in onAfter of each request below.
     */
    private KProgressHUD hud;//加载框

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initView();
        initLayout();
    }

    private void initView() {
        titleView = findViewById(R.id.titleView);
        text_company = findViewById(R.id.text_company);
        text_member = findViewById(R.id.text_member);
        text_camera = findViewById(R.id.text_camera);
        btn_back = findViewById(R.id.btn_back);
        image_logo = findViewById(R.id.image_logo);
        image_member = findViewById(R.id.image_member);
        camera = findViewById(R.id.camera);
        relation = findViewById(R.id.relation);
        company = findViewById(R.id.company);
        about = findViewById(R.id.about);
        contact = findViewById(R.id.contact);
        view_member = findViewById(R.id.view_member);
        remove = findViewById(R.id.remove);
        titleView.setText("设置");

        duadDialog = new DuadDialog(this);
        singleDialog = new SingleDialog(this);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setDimAmount(0.5f);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        relation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every navigation tap here is gated by DensityUtils.isFastClick; a tap it rejects
                // is simply dropped.
                if (DensityUtils.isFastClick()) {
                    Intent intent = new Intent(SettingActivity.this, FaceLoginActivity.class);
                    intent.putExtra("type", 2);
                    // Type 2 face check with request code 200; onActivityResult continues the
                    // WeChat linking from its result.
                    startActivityForResult(intent, 200);
                }
            }
        });

        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker is built on every tap.
                PickerViewUtil pickerViewUtil = new PickerViewUtil(SettingActivity.this);
                ArrayList<String> list = new ArrayList<>();
                list.add("前置摄像头");
                list.add("后置摄像头");
                pickerViewUtil.ShowSingPickView(list);
                pickerViewUtil.setOnPickClickListener(new PickerViewUtil.OnPickerClickListener() {
                    @Override
                    public void onTimeSelect(Date date) {

                    }

                    @Override
                    public void onOptionsSelect(String string) {
                        // The first entry stores camera=1 and any other entry stores 0; initLayout
                        // reads the same key with default 1, so an unset value shows the first
                        // entry.
                        if (string.equals("前置摄像头")) {
                            SharedPrefrenceUtil.putInt(SettingActivity.this, "camera", 1);
                        } else {
                            SharedPrefrenceUtil.putInt(SettingActivity.this, "camera", 0);
                        }
                        text_camera.setText(string);
                    }

                    @Override
                    public void onCitySelect(String strProvince, String strCity, String strCounty, String id) {

                    }

                    @Override
                    public void onTwoOptionsSelect(String strProvince) {

                    }
                });
            }
        });
        company.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DensityUtils.isFastClick()) {
                    // An empty "re" means no company is bound, so the server is asked for approval
                    // status instead of opening company info.
                    if (SharedPrefrenceUtil.getString(SettingActivity.this, "re", "").equals("")) {
                        verification();
                    } else {
                        Intent intent = new Intent(SettingActivity.this, CompanyInfoActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DensityUtils.isFastClick()) {
                    Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                    startActivity(intent);
                }
            }
        });
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DensityUtils.isFastClick()) {
                    Intent intent = new Intent(SettingActivity.this, ContactActivity.class);
                    startActivity(intent);
                }
            }
        });

        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DensityUtils.isFastClick()) {
                    Intent intent = new Intent(SettingActivity.this, FaceLoginActivity.class);
                    intent.putExtra("type", 2);
                    // Same face check as linking but with request code 100, which onActivityResult
                    // maps to the unbind flow.
                    startActivityForResult(intent, 100);
                }
            }
        });
        // The dialog is shown only after a passed face check, so confirming it is the last step
        // before the logout request.
        duadDialog.setOnDialogClickListener(new DuadDialog.OnDialogClickListener() {
            @Override
            public void onSubmit() {
                loginout();
            }
        });
    }

    private void loginout() {
        // Sends the device id and the saved token; an empty string is sent when no token is
        // stored.
        HttpUtil.loginout(DensityUtils.getImei(this), SharedPrefrenceUtil.getString(this, "token", ""), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    // Only a JSON body with code 200 clears local state; any other code shows the
                    // server's msg and keeps everything.
                    if (object.optInt("code") == 200) {
                        Toast.makeText(SettingActivity.this, "解绑成功", Toast.LENGTH_SHORT).show();
                        SharedPrefrenceUtil.putString(SettingActivity.this, "token", "");
                        SharedPrefrenceUtil.putString(SettingActivity.this, "re", "");
                        SharedPrefrenceUtil.putInt(SettingActivity.this, "uid", 0);
                        // Cleanup order: preferences first, then the "face" directory under the
                        // app's external files, then every row of the user table, and finally the
                        // screen closes.
                        DensityUtils.deleteDirWihtFile(new File(getExternalFilesDir("face").getAbsolutePath()));
                        MyHelper.getWritableDatabase().delete("user", null, null);
                        finish();
                    } else {
                        Toast.makeText(SettingActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // A parse failure, including a body that is not JSON, is only printed; the hud
                    // still closes in onAfter.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(SettingActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                // onAfter runs after both success and error, so the hud closes on either path.
                hud.dismiss();
            }
        });
    }

    private void verification() {
        HttpUtil.getApproval(DensityUtils.getImei(this), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("code") == 200) {
                        // An empty data field means no application exists, so the registration
                        // chooser opens; otherwise data is an object whose corpName and id go to
                        // the review screen. This screen finishes on both branches.
                        if (object.optString("data").equals("")) {//立即注册
                            Intent intent = new Intent(SettingActivity.this, ChoiseRegisterAcitivty.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(SettingActivity.this, RegisterResultExamineActivity.class);
                            intent.putExtra("company", object.getJSONObject("data").optString("corpName"));
                            intent.putExtra("approvalId", object.getJSONObject("data").optString("id"));
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        Toast.makeText(SettingActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(SettingActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    private void initLayout() {
        // Default 1 matches the value the picker stores for its first entry.
        if (SharedPrefrenceUtil.getInt(this, "camera", 1) == 1) {
            text_camera.setText("前置摄像头");
        } else {
            text_camera.setText("后置摄像头");
        }

        // Unbound: the unbind button, membership row, WeChat row and logo are hidden, and the
        // company row becomes a blue login entry.
        if (SharedPrefrenceUtil.getString(this, "re", "").equals("")) {
            remove.setVisibility(View.GONE);
            view_member.setVisibility(View.GONE);
            relation.setVisibility(View.GONE);
            image_logo.setVisibility(View.GONE);
            text_company.setTextColor(Color.parseColor("#409EFF"));
            text_company.setText("登录");
        } else {
            remove.setVisibility(View.VISIBLE);
            // Bound: the WeChat row shows only while not yet linked; once linked the logo replaces
            // it.
            if (DensityUtils.isBindWX(this)) {
                relation.setVisibility(View.GONE);
                image_logo.setVisibility(View.VISIBLE);
            } else {
                relation.setVisibility(View.VISIBLE);
                image_logo.setVisibility(View.GONE);
            }
            text_company.setTextColor(Color.parseColor("#202020"));
            // The company name comes from the launching screen's "cropName" extra and is null when
            // that extra is absent.
            text_company.setText(getIntent().getStringExtra("cropName"));

            // Tier 0 shows the free icon with an upgrade prompt, 1 shows the expiry from
            // getVipTime, and 2 hides the membership row; any other value leaves the row as the
            // layout or an earlier call set it.
            switch (DensityUtils.getVip(this)) {
                case 0:
                    view_member.setVisibility(View.VISIBLE);
                    image_member.setImageResource(R.mipmap.icon_free);
                    text_member.setText("开通享受无限量成员人脸考勤");
                    text_member.setTextColor(Color.parseColor("#888888"));
                    break;
                case 1:
                    view_member.setVisibility(View.VISIBLE);
                    image_member.setImageResource(R.mipmap.icon_member);
                    text_member.setText("有效期至" + DensityUtils.getVipTime(this));
                    text_member.setTextColor(Color.parseColor("#241B1C"));
                    break;
                case 2:
                    view_member.setVisibility(View.GONE);
                    image_member.setImageResource(R.mipmap.icon_free);
                    text_member.setText("该企业可永久免费使用");
                    text_member.setTextColor(Color.parseColor("#888888"));
                    break;

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /**
         * 解绑
         */
        if (requestCode == 100) {
            // For each request code, result 10 continues the flow and 5 shows the non-admin
            // notice; other result codes do nothing.
            if (resultCode == 10) {
                duadDialog.setTitle("是否确认解绑本设备？");
                duadDialog.setContent("解绑后设备将恢复到未绑定企业状态已上传的人脸数据将在本设备清空");
                duadDialog.setButtonText("确认解绑");
                duadDialog.getDialog().show();
            } else if (resultCode == 5) {
                singleDialog.setContent("非管理员账号，请联系管理员操作");
                singleDialog.setButtonText("确定");
                singleDialog.getDialog().show();
            }
        } else if (requestCode == 200) {
            /**
             * 关联微信
             */
            if (resultCode == 10) {
                // Passing the check for 200 opens the WeChat registration page, whose result comes
                // back as request 300.
                startActivityForResult(new Intent(this, WXRegisterWebActivity.class), 300);
            } else if (resultCode == 5) {
                singleDialog.setContent("非管理员账号，请联系管理员操作");
                singleDialog.setButtonText("确定");
                singleDialog.getDialog().show();
            }
        } else if (requestCode == 300) {
            if (resultCode == 10) {
                // Returning from linking, the rows are recomputed from the stored "re" and binding
                // state rather than from the returned data alone.
                if (SharedPrefrenceUtil.getString(this, "re", "").equals("")) {
                    relation.setVisibility(View.GONE);
                    image_logo.setVisibility(View.GONE);
                } else {
                    if (DensityUtils.isBindWX(this)) {
                        relation.setVisibility(View.GONE);
                        image_logo.setVisibility(View.VISIBLE);
                        text_company.setTextColor(Color.parseColor("#202020"));
                        // Here data must be non-null, because the company name is read from its
                        // "company" extra.
                        text_company.setText(data.getStringExtra("company"));
                        // The "tip" preference is reset to empty only on this successful link
                        // path.
                        SharedPrefrenceUtil.putString(this, "tip", "");

                        initFile();
                        initMainData();

                    } else {
                        relation.setVisibility(View.VISIBLE);
                        image_logo.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-reading on restart picks up changes made by screens opened from here, such as company
        // info or the face login.
        initLayout();
    }

    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {

    }
}
