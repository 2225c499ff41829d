/*
 * Registers this device and then uploads one locally stored member, as the screen for a finished
 * registration. On start it calls HttpUtil.init with the device IMEI. On code 200 it stores the
 * response "data" under the "re" preference, calls initMainData, sends the first row of the local
 * "user" table, and calls startMqServer with its qycorpId. A member without a face is registered
 * directly. A member with a face goes through a chain: the photo upload, then the feature upload,
 * then registration with both returned ids. The chain keeps its state in the shared cursor and
 * faceImgId/faceModelId fields between asynchronous callbacks.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.faceserver.FaceServer;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.pili.uiarch.utils.SharedPrefrenceUtil;
import com.pili.uiarch.widget.AlphaButton;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class RegisterResultActivity extends BaseActivity {
    private TextView titleView;
    private ImageView btn_back;
    private ImageView qr;
    private AlphaButton btn_backmain, set_face;
    private KProgressHUD hud;
    /**
     * Opened by addLocalData and left on the first user row. The register methods read their
     * columns from it only after one or two asynchronous uploads finish, so it must stay open and
     * unmoved until then.
     */
    private Cursor cursor;
    /**
     * Ids returned by the photo and feature uploads. addStudent and addPerson send both, so both
     * must be filled before either runs.
     */
    private String faceModelId, faceImgId;
    private TextView text_company;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_result);
        // initView must run first: the init request's onBefore shows hud, which initView creates.
        initView();
        initData();
    }

    private void initView() {
        titleView = findViewById(R.id.titleView);
        btn_back = findViewById(R.id.btn_back);
        text_company = findViewById(R.id.text_company);
        set_face = findViewById(R.id.set_face);
        btn_backmain = findViewById(R.id.btn_backmain);
        qr = findViewById(R.id.qr);
        titleView.setText("登录");

        // Shown in onBefore and dismissed in onAfter of the init request, so it spans only that
        // request and not the later uploads.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setDimAmount(0.5f);
        hud.setLabel("正在处理");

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

        set_face.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both navigation branches run only when DensityUtils.isFastClick() returns true;
                // otherwise the tap does nothing.
                if (DensityUtils.isFastClick()) {

                    // An empty or missing "re" value opens FaceInfoActivity and keeps this screen
                    // on the stack. Any stored value opens PhoneLoginActivity with type 1 and
                    // finishes this screen.
                    if (SharedPrefrenceUtil.getString(RegisterResultActivity.this, "re", "").equals("")) {
                        //如若未登录，则开始登录
                        Intent intent = new Intent(RegisterResultActivity.this, FaceInfoActivity.class);
                        startActivity(intent);
                    } else {
                        //如若已登录，则跳转手机号登录页
                        Intent intent = new Intent(RegisterResultActivity.this, PhoneLoginActivity.class);
                        intent.putExtra("type", 1);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
    }


    private void initData() {

        // The IMEI identifies the device. The response decides whether "re" is filled or cleared,
        // which the set_face button checks later.
        HttpUtil.init(DensityUtils.getImei(this), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // optInt returns 0 when "code" is absent, so a reply without a code takes the
                    // failure branch and clears "re".
                    if (jsonObject.optInt("code") == 200) {
                        // Stored before the following calls, so "re" is already set even if a
                        // later step throws.
                        SharedPrefrenceUtil.putString(RegisterResultActivity.this, "re", jsonObject.optString("data"));
                        // No initFile() here: it would delete the face files of the member added
                        // while unbound before addLocalData uploads them (unbinding already
                        // emptied the folder; MainActivity resets it at its next start).
                        initMainData();
                        addLocalData();
                        // getJSONObject throws if "data" is not an object. The catch then only
                        // prints the error, after "re" has been stored and addLocalData has
                        // started. A missing qycorpId becomes 0 through optLong.
                        startMqServer(jsonObject.getJSONObject("data").optLong("qycorpId"));
                    } else {
                        // Clearing "re" sends the next set_face tap to FaceInfoActivity instead of
                        // the phone login.
                        SharedPrefrenceUtil.putString(RegisterResultActivity.this, "re", "");
                        Toast.makeText(RegisterResultActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(RegisterResultActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                // Runs after both success and error, so the spinner closes even when parsing fails
                // inside onSuccess.
                hud.dismiss();
            }
        });
    }

    @Override
    void afterRequestPermission(int requestCode, boolean result) {

    }


    private void addLocalData() {

        // Only the first row is used. With an empty table moveToFirst is false and nothing is
        // sent. The cursor is kept open on purpose, because the callbacks read it later.
        cursor = MyHelper.getReadableDatabase().rawQuery("select * from user", null);
        if (cursor.moveToFirst()) {
            // face 1 registers without a face, by type: 1 is a student and 2 is a person. face 2
            // starts the photo upload. Any other face or type value sends nothing.
            if (cursor.getInt(cursor.getColumnIndex("face")) == 1) {
                //直接添加数据，无人脸
                if (cursor.getInt(cursor.getColumnIndex("type")) == 1) {
                    addNoFaceStudent();
                } else if (cursor.getInt(cursor.getColumnIndex("type")) == 2) {
                    addNoFacePerson();
                }
            } else if (cursor.getInt(cursor.getColumnIndex("face")) == 2) {
                // The member's name doubles as the file name of both the photo and the feature
                // file.
                UploadPhoto(cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("type")));
            }
        }
    }

    private void UploadPhoto(String fileName, int type) {
        // For example, the name "a1" resolves to <external files>/face/<SAVE_IMG_DIR>/a1.jpg.
        File file = new File(getExternalFilesDir("face").getAbsolutePath() + File.separator + FaceServer.SAVE_IMG_DIR + File.separator + fileName + ".jpg");
        HttpUtil.UploadFile(file, new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A non-200 reply ends the chain with a toast: no feature upload and no
                    // registration follow.
                    if (jsonObject.optInt("code") == 200) {
                        // Must be set before UploadModel, because addStudent/addPerson send both
                        // ids only after the feature upload succeeds.
                        faceImgId = jsonObject.optString("data");
                        UploadModel(fileName, type);
                    } else {
                        Toast.makeText(RegisterResultActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(RegisterResultActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void UploadModel(String fileName, int type) {
        // Same name as the photo but without ".jpg", looked up under SAVE_FEATURE_DIR.
        File file = new File(getExternalFilesDir("face").getAbsolutePath() + File.separator + FaceServer.SAVE_FEATURE_DIR + File.separator + fileName);
        HttpUtil.UploadFile(file, new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("code") == 200) {
                        faceModelId = jsonObject.optString("data");
                        // The type carried from addLocalData picks the register call. Any other
                        // type leaves both uploaded files unregistered.
                        if (type == 1) {
                            addStudent();
                        } else if (type == 2) {
                            addPerson();
                        }
                    } else {
                        Toast.makeText(RegisterResultActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(RegisterResultActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void addStudent() {

        String name = cursor.getString(cursor.getColumnIndex("name"));
        String gander = cursor.getString(cursor.getColumnIndex("gander"));
        // "男" maps to 1, "女" maps to 2, and any other text maps to 0.
        int gender = gander.equals("男") ? 1 : gander.equals("女") ? 2 : 0;
        String birthday = cursor.getString(cursor.getColumnIndex("birthday"));
        // Uses the overload that carries the two face ids, followed by the IMEI and the stored
        // "token", which defaults to "".
        HttpUtil.setStudentRegister(name, gender, birthday,
                faceImgId,
                faceModelId,
                DensityUtils.getImei(this),
                SharedPrefrenceUtil.getString(this, "token", ""),
                new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // Both 200 and 10005 end silently. Any other code shows the server's
                            // "msg".
                            if (jsonObject.optInt("code") == 200 || jsonObject.optInt("code") == 10005) {
                                //添加成功
                            } else {
                                Toast.makeText(RegisterResultActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        Toast.makeText(RegisterResultActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void addPerson() {
        // Arguments are read straight from the cursor row left by addLocalData. isManager is
        // passed as the stored integer.
        HttpUtil.setPersonRegister(
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("mobile")),
                cursor.getInt(cursor.getColumnIndex("isManager")),
                faceImgId,
                faceModelId,
                DensityUtils.getImei(this),
                SharedPrefrenceUtil.getString(this, "token", ""),
                new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.optInt("code") == 200 || jsonObject.optInt("code") == 10005) {
                                //添加成功
                            } else {
                                Toast.makeText(RegisterResultActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        Toast.makeText(RegisterResultActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Same fields and gender mapping as addStudent, but sent through the overload without face
     * ids, since this member has no uploaded face.
     */
    private void addNoFaceStudent() {
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String gander = cursor.getString(cursor.getColumnIndex("gander"));
        int gender = gander.equals("男") ? 1 : gander.equals("女") ? 2 : 0;
        String birthday = cursor.getString(cursor.getColumnIndex("birthday"));
        // The argument list differs from addStudent only by the missing faceImgId and faceModelId.
        HttpUtil.setStudentRegister(
                name,
                gender,
                birthday,
                DensityUtils.getImei(this),
                SharedPrefrenceUtil.getString(this, "token", ""),
                new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.optInt("code") == 200 || jsonObject.optInt("code") == 10005) {
                                //添加成功
                            } else {
                                Toast.makeText(RegisterResultActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        Toast.makeText(RegisterResultActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void addNoFacePerson() {
        // Mirrors addPerson without the face ids. It answers the same way: 200 or 10005 is silent,
        // anything else shows "msg".
        HttpUtil.setPersonRegister(
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("mobile")),
                cursor.getInt(cursor.getColumnIndex("isManager")),
                DensityUtils.getImei(this),
                SharedPrefrenceUtil.getString(this, "token", ""),
                new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.optInt("code") == 200 || jsonObject.optInt("code") == 10005) {
                                //添加成功
                            } else {
                                Toast.makeText(RegisterResultActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        Toast.makeText(RegisterResultActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
