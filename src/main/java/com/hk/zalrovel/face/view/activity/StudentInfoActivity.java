/*
 * Shows one student's face record and lets the user rename the student, edit tags, delete the
 * student, upload or re-upload a face, and pay for VIP when the free face quota is used up. The
 * preference "re" picks the data source: when it is empty, every read and write goes to the local
 * SQLite table "user" through MyHelper, and otherwise the student is loaded from and changed on
 * the server through HttpUtil with the stored token. Each network call shows the shared hud in
 * onBefore and hides it in onAfter. A payment starts in wxPay, which stores orderId, and finishes
 * in onGetPayCode when the matching PayEvent arrives over EventBus.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.common.Label;
import com.hk.zalrovel.face.common.PayEvent;
import com.hk.zalrovel.face.faceserver.FaceServer;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.view.adapter.LabelAdapter;
import com.hk.zalrovel.face.view.dialog.DuadDialog;
import com.hk.zalrovel.face.view.dialog.EditDialog;
import com.hk.zalrovel.face.view.dialog.ImageDialog;
import com.hk.zalrovel.face.view.dialog.PayDialog;
import com.hk.zalrovel.face.view.dialog.SingleDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.BitmapCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.pili.uiarch.utils.SharedPrefrenceUtil;
import com.pili.uiarch.widget.AlphaImageButton;
import com.pili.uiarch.widget.AlphaTextView;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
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
 * Activity holding the student screen; the student id always comes from the launching intent extra
 * "studentId".
 */
public class StudentInfoActivity extends BaseActivity {
    private TextView titleView;
    private ImageView btn_back, img_face;
    private RecyclerView recycler;
    private AlphaTextView reset;
    private AlphaImageButton delete;
    private KProgressHUD hud;
    /**
     * Filled only by queryLoginUser and passed to ImageDialog as watermark text; they stay null
     * until that request succeeds, and onRestart never refreshes them.
     */
    private String loginName, loginPhone;
    private TextView status, avatar, gender, name, change_name, person, birthday, water_mark, text_label;
    private RelativeLayout view_image, choice_label;
    private LabelAdapter adapter;
    /**
     * The same list instance is handed to LabelAdapter in initView, so initData clears and refills
     * it in place rather than replacing it.
     */
    private List<Label> labels = new ArrayList<>();
    /**
     * Raw "tags" array from the last successful initData; it is also forwarded as a string to
     * LabelActivity.
     */
    private JSONArray studentLabel;
    private IWXAPI api;
    /**
     * Trade number saved by wxPay just before the WeChat request is sent, and read back by
     * onGetPayCode to confirm the order with the server.
     */
    private String orderId;
    /**
     * Face count at which a non-VIP user must pay before adding a new face; see initFace.
     */
    private final static int MAX_FACE = 10;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_info);
        // Must be registered before any payment can start, so onGetPayCode receives the PayEvent;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        initView();
        // An empty "re" means local mode: read the single stored user from SQLite. Any other value
        // means server mode: load the student and the login user over HTTP.
        if (SharedPrefrenceUtil.getString(StudentInfoActivity.this, "re", "").equals("")) {
            initLocalData();
        } else {
            initData();
            queryLoginUser();
        }
    }

    /**
     * Delivered on the main thread, so it can touch views directly. It relies on orderId having
     * been set by the earlier wxPay call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPayCode(PayEvent event) {
        // Only a success code from the WeChat response leads to the server check of the order; any
        // other code shows a failure dialog at once.
        if (event.getErrcode().equals(BaseResp.ErrCode.ERR_OK)) {
            HttpUtil.wxPayOrder(orderId, new StringCallback() {
                @Override
                public void onBefore(BaseRequest request) {
                    hud.show();
                }

                @Override
                public void onSuccess(String s, Call call, Response response) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.optInt("code") == 200) {
                            JSONObject object = jsonObject.getJSONObject("data");
                            // Status 1 in the order data is treated as paid; any other value shows
                            // the failure dialog.
                            if (object.optInt("status") == 1) {
                                // Stores the whole "data" object as a string under "re". Because
                                // the value is then non-empty, later loads of this screen take the
                                // server path.
                                SharedPrefrenceUtil.putString(StudentInfoActivity.this, "re", jsonObject.optString("data"));
                                SingleDialog dialog = new SingleDialog(StudentInfoActivity.this);
                                dialog.setButtonText("确定");
                                dialog.setContent("已成功为您续费/升级VIP，有效期至" + object.optString("expireDate"));
                                dialog.getDialog().show();
                            } else {
                                SingleDialog dialog = new SingleDialog(StudentInfoActivity.this);
                                dialog.setButtonText("确定");
                                dialog.setContent("支付失败");
                                dialog.getDialog().show();
                            }
                        } else {
                            Toast.makeText(StudentInfoActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    Toast.makeText(StudentInfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAfter(String s, Exception e) {
                    hud.dismiss();
                }
            });
        } else {
            SingleDialog dialog = new SingleDialog(this);
            dialog.setButtonText("确定");
            dialog.setContent("支付失败！");
            dialog.getDialog().show();
        }
    }

    /**
     * No permissions are requested here, so the callback has nothing to do.
     */
    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {

    }

    private void initView() {
        titleView = findViewById(R.id.titleView);
        btn_back = findViewById(R.id.btn_back);
        view_image = findViewById(R.id.view_image);
        text_label = findViewById(R.id.text_label);
        recycler = findViewById(R.id.recycler);
        choice_label = findViewById(R.id.choice_label);
        delete = findViewById(R.id.delete);
        avatar = findViewById(R.id.avatar);
        change_name = findViewById(R.id.change_name);
        name = findViewById(R.id.name);
        status = findViewById(R.id.status);
        person = findViewById(R.id.person);
        gender = findViewById(R.id.gender);
        birthday = findViewById(R.id.birthday);
        water_mark = findViewById(R.id.water_mark);
        img_face = findViewById(R.id.img_face);
        reset = findViewById(R.id.reset);
        titleView.setText("人脸信息");
        // The API object is only created here; wxPay registers the app on it just before sending a
        // payment request.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        adapter = new LabelAdapter(this, labels);
        recycler.setLayoutManager(new FlexboxLayoutManager(this));
        recycler.setAdapter(adapter);
        // One indeterminate HUD is shared by every request on this screen, each showing it in
        // onBefore and hiding it in onAfter.
        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setDimAmount(0.5f);
        // The delete button is hidden whenever DensityUtils.isBindWX returns true.
        if (DensityUtils.isBindWX(StudentInfoActivity.this)) {
            delete.setVisibility(View.GONE);
        } else {
            delete.setVisibility(View.VISIBLE);
        }
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DuadDialog dialog = new DuadDialog(StudentInfoActivity.this);
                dialog.setContent("您确定要删除该学生？");
                dialog.setButtonText("删除");
                dialog.setOnDialogClickListener(new DuadDialog.OnDialogClickListener() {
                    @Override
                    public void onSubmit() {
                        // Same mode test as in onCreate. In local mode, delete with a null where
                        // clause removes every row of "user", which matches initLocalData reading
                        // only the first row.
                        if (SharedPrefrenceUtil.getString(StudentInfoActivity.this, "re", "").equals("")) {
                            MyHelper.getWritableDatabase().delete("user", null, null);
                            Toast.makeText(StudentInfoActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // In server mode the id comes from the intent; a missing extra gives
                            // 0.
                            delete(getIntent().getIntExtra("studentId", 0));
                        }
                    }
                });
                dialog.getDialog().show();
            }
        });
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continues only when isFastClick returns true. The name check below stops a face
                // upload for a student with no name.
                if (DensityUtils.isFastClick()) {
                    if (name.getText().toString().length() == 0) {
                        Toast.makeText(StudentInfoActivity.this, "请先填写姓名", Toast.LENGTH_SHORT).show();
                    } else {
                        initFace();
                    }
                }
            }
        });
        change_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditDialog dialog = new EditDialog(StudentInfoActivity.this);
                dialog.setTitle("修改姓名");
                dialog.setEditHint("请输入姓名");
                dialog.setTip("请输入姓名");
                dialog.getDialog().show();
                dialog.setOnDialogClickListener(new EditDialog.OnDialogClickListener() {

                    @Override
                    public void onSubmit(String s) {
                        changeName(s);
                    }
                });
            }
        });
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditDialog dialog = new EditDialog(StudentInfoActivity.this);
                dialog.setTitle("修改姓名");
                dialog.setEdit(name.getText().toString());
                dialog.setEditHint("请输入姓名");
                dialog.setTip("请输入姓名");
                dialog.getDialog().show();
                dialog.setOnDialogClickListener(new EditDialog.OnDialogClickListener() {

                    @Override
                    public void onSubmit(String s) {
                        // Skips the request when the edited text equals the current name.
                        if (!s.equals(name.getText().toString())) {
                            changeName(s);
                        }
                    }
                });
            }
        });
        choice_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // studentLabel is still null until initData has succeeded, so taps before that,
                // and in local mode, do nothing.
                if (DensityUtils.isFastClick() && studentLabel != null) {
                    Intent intent = new Intent(StudentInfoActivity.this, LabelActivity.class);
                    // Type 2 plus the current tags and the student id are passed so LabelActivity
                    // can edit this student's tags; onRestart reloads them on return.
                    intent.putExtra("type", 2);
                    intent.putExtra("label", studentLabel.toString());
                    intent.putExtra("studentId", getIntent().getIntExtra("studentId", 0));
                    startActivity(intent);
                }
            }
        });
    }

    private void initData() {
        // Reads the student by id, with a default of 0, using the stored token. The response code
        // selects one of three results: 200 fills the screen, 10006 shows a closing dialog, and
        // anything else shows a toast.
        HttpUtil.getStudentInfo(getIntent().getIntExtra("studentId", 0), SharedPrefrenceUtil.getString(StudentInfoActivity.this, "token", ""), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("code") == 200) {
                        String realName = object.getJSONObject("data").optString("realname");
                        // The trim check keeps substring from running on an empty name. A name of
                        // only spaces, such as "  ", leaves the avatar unchanged but still counts
                        // as present below, because its length is 2 and not 0.
                        if (!realName.trim().equals("")) {
                            avatar.setText(realName.substring(0, 1));
                        }

                        if (realName.length() == 0) {
                            name.setVisibility(View.GONE);
                            change_name.setVisibility(View.VISIBLE);
                        } else {
                            name.setVisibility(View.VISIBLE);
                            change_name.setVisibility(View.GONE);
                            name.setText(realName);
                        }
                        // A non-empty faceImgId marks the face as recorded. The button text set
                        // here is also the marker that initFace compares against later.
                        if (!object.getJSONObject("data").optString("faceImgId").equals("")) {
                            status.setText("已录入");
                            reset.setText("重新上传人脸信息");
                        } else {
                            status.setText("未录入");
                            reset.setText("上传人脸信息");
                        }
                        person.setText("学生");
                        // Gender "1" or "2" is mapped to a word; any other value is shown as
                        // given. For example "3" shows "3", and a missing field shows an empty
                        // string.
                        if (object.getJSONObject("data").optString("gender").equals("1") || object.getJSONObject("data").optString("gender").equals("2")) {
                            if (object.getJSONObject("data").optInt("gender") == 1) {
                                gender.setText("男");
                            } else if (object.getJSONObject("data").optInt("gender") == 2) {
                                gender.setText("女");
                            }
                        } else {
                            gender.setText(object.getJSONObject("data").optString("gender"));
                        }
                        if (TextUtils.isEmpty(object.getJSONObject("data").optString("birthday"))) {
                            birthday.setText("无生日");
                        } else {
                            birthday.setText(object.getJSONObject("data").optString("birthday"));
                        }
                        // Cleared before refilling so repeated loads from onRestart don't
                        // duplicate tags.
                        labels.clear();
                        // studentLabel is set only by a successful initData; until then choice_label
                        // does nothing. It is hidden in local mode by initLocalData.
                        studentLabel = object.getJSONObject("data").getJSONArray("tags");
                        // Every server tag becomes a Label of type 1 with its id and tagName; a
                        // missing field falls back to the optInt or optString default.
                        for (int i = 0; i < studentLabel.length(); i++) {
                            Label label = new Label();
                            label.setId(studentLabel.getJSONObject(i).optInt("id"));
                            label.setTagName(studentLabel.getJSONObject(i).optString("tagName"));
                            label.setType(1);
                            labels.add(label);
                        }
                        // With no tags the list is hidden and the placeholder text is shown in its
                        // place.
                        if (labels.size() > 0) {
                            recycler.setVisibility(View.VISIBLE);
                            text_label.setVisibility(View.GONE);
                            adapter.setLabelAdapter(labels);
                        } else {
                            recycler.setVisibility(View.GONE);
                            text_label.setVisibility(View.VISIBLE);
                        }
                        // The image area is shown before the download finishes. The watermark and
                        // the tap-to-enlarge handler appear only once the bitmap has arrived.
                        if (!object.getJSONObject("data").optString("faceImgUrl").equals("")) {
                            view_image.setVisibility(View.VISIBLE);
                            HttpUtil.download(object.getJSONObject("data").optString("faceImgUrl"), new BitmapCallback() {


                                @Override
                                public void onSuccess(final Bitmap bitmap, Call call, Response response) {
                                    img_face.setImageBitmap(bitmap);
                                    water_mark.setVisibility(View.VISIBLE);
                                    // The downloaded bitmap is kept by the listener, so the dialog
                                    // shows the same image together with loginName and loginPhone
                                    // as they are at the time of the tap.
                                    img_face.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ImageDialog dialog = new ImageDialog(StudentInfoActivity.this);
                                            dialog.setImage(bitmap, loginName, loginPhone);
                                            dialog.getDialog().show();
                                        }
                                    });
                                }
                            });
                        } else {
                            view_image.setVisibility(View.GONE);
                            water_mark.setVisibility(View.GONE);
                        }
                    } else if (object.optInt("code") == 10006) {
                        SingleDialog dialog = new SingleDialog(StudentInfoActivity.this);
                        dialog.setContent(object.optString("msg"));
                        dialog.setButtonText("确定");
                        dialog.setOnDialogClickListener(new SingleDialog.OnDialogClickListener() {
                            @Override
                            public void onSubmit() {
                                onBackPressed();
                                FaceInfoActivity.instance.finish();
                            }
                        });
                        dialog.getDialog().show();
                    } else {
                        Toast.makeText(StudentInfoActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(StudentInfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    /**
     * Deletes on the server first. Only after code 200 does it remove the local row, image and
     * feature file for the same id, then close the screen.
     */
    private void delete(final int id) {
        HttpUtil.deleteStudent(id, SharedPrefrenceUtil.getString(StudentInfoActivity.this, "token", ""), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("code") == 200) {
                        SQLiteDatabase db = MyHelper.getWritableDatabase();
                        // Removes only the row whose uid matches this id, then closes the database
                        // handle.
                        db.delete("user", "uid=?", new String[]{String.valueOf(id)});
                        db.close();
                        // The local files are named "1_" plus the id, with ".jpg" for the image
                        // and no extension for the feature file, under the FaceServer folders in
                        // the "face" external files directory.
                        DensityUtils.deleteFile(getExternalFilesDir("face").getAbsolutePath() + File.separator + FaceServer.SAVE_IMG_DIR + File.separator + "1_" + id + ".jpg");
                        DensityUtils.deleteFile(getExternalFilesDir("face").getAbsolutePath() + File.separator + FaceServer.SAVE_FEATURE_DIR + File.separator + "1_" + id);
                        Toast.makeText(StudentInfoActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (jsonObject.optInt("code") == 10006) {
                        SingleDialog dialog = new SingleDialog(StudentInfoActivity.this);
                        dialog.setContent(jsonObject.optString("msg"));
                        dialog.setButtonText("确定");
                        dialog.setOnDialogClickListener(new SingleDialog.OnDialogClickListener() {
                            @Override
                            public void onSubmit() {
                                onBackPressed();
                                FaceInfoActivity.instance.finish();
                            }
                        });
                        dialog.getDialog().show();
                    } else {
                        Toast.makeText(StudentInfoActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(StudentInfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    /**
     * Loads the logged-in user's name and phone for the image watermark. It shows no HUD, so it
     * runs alongside initData.
     */
    private void queryLoginUser() {
        HttpUtil.getLoginUser(SharedPrefrenceUtil.getString(StudentInfoActivity.this, "token", ""), new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("code") == 200) {
                        loginName = object.getJSONObject("data").optString("name");
                        String phone = object.getJSONObject("data").optString("mobile");
                        // Keeps the last four characters; for example "13800001234" gives "1234".
                        // A phone shorter than four characters makes substring throw, the catch
                        // block takes it, and loginPhone stays unchanged.
                        loginPhone = phone.substring(phone.length() - 4, phone.length());
                    } else {
                        Toast.makeText(StudentInfoActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(StudentInfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the new name with the value from getCropId and the student id. The views change only
     * after code 200, so a failed request leaves the old name on screen.
     */
    private void changeName(final String newName) {
        HttpUtil.setStudentUser(DensityUtils.getCropId(StudentInfoActivity.this), getIntent().getIntExtra("studentId", 0), newName, SharedPrefrenceUtil.getString(StudentInfoActivity.this, "token", ""), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("code") == 200) {
                        name.setVisibility(View.VISIBLE);
                        change_name.setVisibility(View.GONE);
                        name.setText(newName);
                        // The avatar keeps its old letter when the new name is empty, although the
                        // name view is still shown.
                        if (!newName.equals("")) {
                            avatar.setText(newName.substring(0, 1));
                        }
                    } else {
                        Toast.makeText(StudentInfoActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(StudentInfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    /**
     * Local mode has no tags, so the tag row is hidden. Only the first row of "user" is read, and
     * nothing changes when the table is empty.
     */
    private void initLocalData() {
        choice_label.setVisibility(View.GONE);
        Cursor c = MyHelper.getReadableDatabase().rawQuery("select * from user", null);
        if (c.moveToFirst()) {
            if (!c.getString(c.getColumnIndex("name")).equals("")) {
                avatar.setText(c.getString(c.getColumnIndex("name")).substring(0, 1));
            }
            name.setText(c.getString(c.getColumnIndex("name")));
            // Face 1 shows the red "not recorded" state and face 2 the grey "recorded" state; any
            // other value leaves status and button text as they were.
            if (c.getInt(c.getColumnIndex("face")) == 1) {
                status.setTextColor(Color.parseColor("#EC3636"));
                status.setText("未录入");
                reset.setText("上传人脸信息");
            } else if (c.getInt(c.getColumnIndex("face")) == 2) {
                status.setTextColor(Color.parseColor("#888888"));
                status.setText("已录入");
                reset.setText("重新上传人脸信息");
            }
            person.setText("学生");
            // The gender column is read under the name "gander" as it exists in the table.
            gender.setText(c.getString(c.getColumnIndex("gander")));
            birthday.setText(c.getString(c.getColumnIndex("birthday")));
        }
        c.close();
    }


    /**
     * Asks the server for a WeChat prepay order and hands the returned fields to the WeChat SDK.
     * The result comes back later as a PayEvent to onGetPayCode.
     */
    private void wxPay() {
        HttpUtil.wxPay(DensityUtils.getCropId(StudentInfoActivity.this), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }


            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("code") == 200) {
                        JSONObject config = jsonObject.getJSONObject("data").getJSONObject("wx");
                        api.registerApp("YOUR_WX_APP_ID");
                        PayReq request = new PayReq();
                        request.appId = config.optString("appId");
                        request.partnerId = config.optString("partnerId");
                        request.prepayId = config.optString("prepayId");
                        request.packageValue = config.optString("packageValue");
                        request.nonceStr = config.optString("nonceStr");
                        // Unlike the other fields, timeStamp uses getString, so a missing value
                        // throws and the catch block stops before orderId is stored or the request
                        // is sent.
                        request.timeStamp = config.getString("timeStamp");
                        request.sign = config.optString("sign");
                        // Stored before sendReq so onGetPayCode can confirm this order when the
                        // PayEvent arrives.
                        orderId = jsonObject.getJSONObject("data").optString("outTradeNo");
                        api.sendReq(request);
                    } else {
                        Toast.makeText(StudentInfoActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(StudentInfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    /**
     * Local mode opens RegisterFaceActivity at once. Server mode first fetches the face list for
     * this device's IMEI to decide between registering and asking for payment.
     */
    private void initFace() {
        if (SharedPrefrenceUtil.getString(this, "re", "").equals("")) {
            Intent intent = new Intent(this, RegisterFaceActivity.class);
            // In local mode a missing studentId defaults to 1 here, while the server branch below
            // defaults to 0.
            intent.putExtra("id", getIntent().getIntExtra("studentId", 1));
            intent.putExtra("name", name.getText().toString());
            intent.putExtra("type", 1);
            startActivity(intent);
        } else {
            HttpUtil.getFlies(DensityUtils.getImei(this), new StringCallback() {
                @Override
                public void onBefore(BaseRequest request) {
                    hud.show();
                }

                @Override
                public void onSuccess(String s, Call call, Response response) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.optInt("code") == 200) {
                            // The pay dialog appears only when all three hold: at least MAX_FACE
                            // entries, getVip returning 0, and a button that still reads as a
                            // first upload. For example, 10 entries for a non-VIP with no face
                            // gives the dialog, while 9 entries or a re-upload opens registration.
                            if (jsonObject.getJSONArray("data").length() >= MAX_FACE
                                    && DensityUtils.getVip(StudentInfoActivity.this) == 0
                                    && reset.getText().toString().equals("上传人脸信息")) {
                                PayDialog dialog = new PayDialog(StudentInfoActivity.this);
                                dialog.setOnPayClickListener(new PayDialog.OnPayClickListener() {
                                    @Override
                                    public void onPay() {
                                        wxPay();
                                    }
                                });
                                dialog.getDialog().show();
                            } else {
                                Intent intent = new Intent(StudentInfoActivity.this, RegisterFaceActivity.class);
                                intent.putExtra("id", getIntent().getIntExtra("studentId", 0));
                                intent.putExtra("name", name.getText().toString());
                                intent.putExtra("type", 1);
                                startActivity(intent);
                            }
                        } else {
                            Toast.makeText(StudentInfoActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    Toast.makeText(StudentInfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAfter(String s, Exception e) {
                    hud.dismiss();
                }
            });
        }
    }

    /**
     * Reloads on return from LabelActivity or RegisterFaceActivity so new tags, name or face state
     * show. queryLoginUser is not repeated, so the login fields keep their first values.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (SharedPrefrenceUtil.getString(StudentInfoActivity.this, "re", "").equals("")) {
            initLocalData();
        } else {
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so a destroyed activity no longer receives
        // PayEvents.
        EventBus.getDefault().unregister(this);
    }
}
