/*
 * Verifies an administrator by face, with a switch to phone verification, then acts on the "type"
 * extra. The camera base class calls onRecognized with a match, and the member found for it must
 * itself have type 2. Its userid and the device IMEI are then sent to the server. On code 200 the
 * returned data is stored as "token" and the member's uid as "uid"; type 1 then opens
 * FaceInfoActivity, while any other type sets result 10. Refusals go through refuse, which for
 * type 2 ends with result 5 and otherwise shows a dialog.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.faceserver.CompareResult;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.view.dialog.SingleDialog;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.pili.uiarch.utils.SharedPrefrenceUtil;
import com.pili.uiarch.widget.AlphaTextView;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 管理员刷脸验证。type 1：验证通过打开人脸信息；type 2：返回结果 10（通过）或 5（非管理员）。
 * 也可改用手机号验证（PhoneLoginActivity，同一 type）。
 */
public class FaceLoginActivity extends FaceCameraActivity {

    private ImageView btn_back;
    private TextView titleView;
    private SurfaceView surfaceView;
    private AlphaTextView phone_login;
    /**
     * Read from the "type" extra with 0 as default; a value other than 1 or 2 takes the else
     * branch of each check.
     */
    private int type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_login);
        type = getIntent().getIntExtra("type", 0);
        initView();
    }

    private void initView() {
        btn_back = findViewById(R.id.btn_back);
        titleView = findViewById(R.id.titleView);
        surfaceView = findViewById(R.id.surfaceView);
        phone_login = findViewById(R.id.phone_login);
        titleView.setText("管理员验证");
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        phone_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DensityUtils.isFastClick()) {
                    Intent intent = new Intent(FaceLoginActivity.this, PhoneLoginActivity.class);
                    intent.putExtra("type", type);
                    // For type 2 the phone screen is started for result under request code 100, so
                    // its result 10 can be passed back by onActivityResult. Otherwise this screen
                    // hands over to it and closes.
                    if (type == 2) {
                        startActivityForResult(intent, 100);
                    } else {
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
        initCamera(surfaceView);
    }

    @Override
    void onRecognized(CompareResult result, byte[] nv21) {
        final JSONObject member = getMember(result);
        if (member == null) {
            showFail("未找到该人员信息");
            return;
        }
        // Only members whose own "type" is 2 pass. For example, a member with type 1 goes to
        // refuse, which for caller type 2 ends this screen with result 5.
        if (member.optInt("type") != 2) {
            refuse("非管理员账号，请联系管理员操作");
            return;
        }
        HttpUtil.getAdminByFace(DensityUtils.getImei(this), member.optInt("userid"), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("code") == 200) {
                        // The token and uid are stored before leaving, so later screens that read
                        // them from preferences find them set.
                        SharedPrefrenceUtil.putString(FaceLoginActivity.this, "token", object.optString("data"));
                        SharedPrefrenceUtil.putInt(FaceLoginActivity.this, "uid", member.optInt("uid"));
                        if (type == 1) {
                            Intent intent = new Intent(FaceLoginActivity.this, FaceInfoActivity.class);
                            startActivity(intent);
                        } else {
                            // Type 2 callers get result 10 for a pass; type 0 also lands here.
                            setResult(10);
                        }
                        finish();
                    } else {
                        refuse(object.optString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A response that cannot be parsed resets pause to false instead of finishing
                    // the screen.
                    pause = false;
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                showFail("网络开小差了(T_T)~");
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    /**
     * 非管理员：type 2 返回结果 5，type 1 提示。
     */
    private void refuse(String msg) {
        if (type == 2) {
            setResult(5);
            finish();
        } else {
            SingleDialog singleDialog = new SingleDialog(this);
            singleDialog.setContent(msg);
            singleDialog.setButtonText("确定");
            showDialog(singleDialog.getDialog());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a pass (result 10) from the phone screen started with code 100 is forwarded; any
        // other result leaves this screen open.
        if (requestCode == 100 && resultCode == 10) {
            setResult(10);
            finish();
        }
    }
}
