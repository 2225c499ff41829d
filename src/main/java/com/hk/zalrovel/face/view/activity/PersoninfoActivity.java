/*
 * Shows one teacher's face-enrolment record and lets the user rename them, toggle their
 * administrator flag, delete them, or start face registration. The "re" preference picks the data
 * source: when it is empty, loading, deletion, admin changes and face entry use the local SQLite
 * "user" table. Otherwise they go through HttpUtil with the stored token, and deletion and admin
 * changes also copy the result into that table. Every network call shares one progress HUD that
 * opens in onBefore and closes in onAfter. Paying to pass the face cap takes two steps: wxPay
 * stores the order number and launches WeChat Pay, then the PayEvent delivered over EventBus makes
 * onGetPayCode confirm that order with the server.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.common.PayEvent;
import com.hk.zalrovel.face.faceserver.FaceServer;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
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

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class PersoninfoActivity extends BaseActivity {
    private ImageView btn_back;
    private TextView titleView;
    private RelativeLayout view_image;
    private AlphaImageButton delete;
    private ImageView img_admin;
    private ImageView img_face;
    private TextView avatar;
    private TextView name;
    private TextView person;
    private TextView phone;
    private TextView status;
    private TextView water_mark;
    private AlphaTextView reset;
    private AlphaTextView remove;
    /**
     * Result dialog reused by several flows; each use sets its button text and content again
     * before showing it, so no earlier message carries over.
     */
    private SingleDialog singleDialog;
    /**
     * Confirmation dialog for deletion; its submit listener, set once in initView, performs the
     * actual delete.
     */
    private DuadDialog duadDialog;
    /**
     * WeChat API handle created in initView and used by wxPay to register the app and send the
     * payment request.
     */
    private IWXAPI api;
    /**
     * Spinner shown by each request's onBefore and hidden in its onAfter, dimming the screen
     * behind it to half.
     */
    private KProgressHUD hud;
    /**
     * Order number from the last successful wxPay response; onGetPayCode sends it back to confirm
     * payment, so it stays null until wxPay has succeeded once.
     */
    private String orderId;
    /**
     * Entry count at which a non-VIP user adding a first face is sent to the pay dialog instead of
     * to registration.
     */
    private static final int MAX_FACE = 10;
    private TextView change_name;
    /**
     * Name and last four phone characters of the logged-in user, filled by queryLoginUser and
     * handed to ImageDialog with the face bitmap; in local mode that query never runs, so both
     * stay null.
     */
    private String loginName;
    private String loginPhone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);
        EventBus.getDefault().register(this);
        initView();

        //获取本地数据库数据
        if (SharedPrefrenceUtil.getString(PersoninfoActivity.this, "re", "").equals("")) {
            // Empty "re" means local mode: the record comes from the table and no login-user query
            // is made. Otherwise the person is fetched from the server, and the logged-in user is
            // fetched alongside for the image dialog.
            initLocalData();
        } else {
            initData();
            queryLoginUser();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPayCode(PayEvent event) {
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
                            JSONObject data = jsonObject.getJSONObject("data");
                            // Status 1 means the server recorded the payment; the whole data
                            // object is then saved under "re", which makes later loads in this
                            // activity take the server path. Any other status shows a failure
                            // dialog.
                            if (data.optInt("status") == 1) {
                                SharedPrefrenceUtil.putString(PersoninfoActivity.this, "re", jsonObject.optString("data"));
                                SingleDialog dialog = new SingleDialog(PersoninfoActivity.this);
                                dialog.setButtonText("确定");
                                dialog.setContent("已成功为您续费/升级VIP，有效期至" + data.optString("expireDate"));
                                dialog.getDialog().show();
                            } else {
                                SingleDialog dialog = new SingleDialog(PersoninfoActivity.this);
                                dialog.setButtonText("确定");
                                dialog.setContent("支付失败");
                                dialog.getDialog().show();
                            }
                        } else {
                            // A code other than 200 shows the server's msg text and no dialog.
                            Toast.makeText(PersoninfoActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    Toast.makeText(PersoninfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAfter(String s, Exception e) {
                    hud.dismiss();
                }
            });
        } else {
            SingleDialog dialog = new SingleDialog(PersoninfoActivity.this);
            dialog.setButtonText("确定");
            dialog.setContent("支付失败！");
            dialog.getDialog().show();
        }
    }

    /**
     * Looks up every view, builds the dialogs, WeChat handle and HUD, and wires all click
     * listeners; it sets no record data, which initData or initLocalData fill in afterwards.
     */
    private void initView() {
        btn_back = findViewById(R.id.btn_back);
        titleView = findViewById(R.id.titleView);
        view_image = findViewById(R.id.view_image);
        delete = findViewById(R.id.delete);
        img_admin = findViewById(R.id.img_admin);
        img_face = findViewById(R.id.img_face);
        avatar = findViewById(R.id.avatar);
        name = findViewById(R.id.name);
        change_name = findViewById(R.id.change_name);
        person = findViewById(R.id.person);
        phone = findViewById(R.id.phone);
        status = findViewById(R.id.status);
        water_mark = findViewById(R.id.water_mark);
        reset = findViewById(R.id.reset);
        remove = findViewById(R.id.remove);
        titleView.setText("人脸信息");
        singleDialog = new SingleDialog(this);
        duadDialog = new DuadDialog(this);
        api = WXAPIFactory.createWXAPI(PersoninfoActivity.this, "YOUR_WX_APP_ID", false);
        hud = KProgressHUD.create(PersoninfoActivity.this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setDimAmount(0.5f);
        // The delete button shows only when the displayed id differs from the uid stored in
        // preferences. If both the stored uid and the id extra are missing, both read 0 and the
        // button stays hidden.
        if (SharedPrefrenceUtil.getInt(this, "uid", 0) != getIntent().getIntExtra("id", 0)) {
            delete.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
        }
        //判断是否绑定微信
        if (DensityUtils.isBindWX(this)) {
            remove.setVisibility(View.GONE);
        } else {
            remove.setVisibility(View.VISIBLE);
        }

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks go through only when DensityUtils.isFastClick returns true. An empty name
                // shows a prompt instead of calling initFace, which forwards that name to
                // RegisterFaceActivity.
                if (DensityUtils.isFastClick()) {
                    if (name.getText().toString().length() != 0) {
                        initFace();
                    } else {
                        Toast.makeText(PersoninfoActivity.this, "请先填写姓名", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only opens the confirmation; the deletion itself happens in the dialog's
                // onSubmit below.
                if (DensityUtils.isFastClick()) {
                    duadDialog.setContent("您确定要删除该老师？");
                    duadDialog.setButtonText("删除");
                    duadDialog.getDialog().show();
                }
            }
        });
        duadDialog.setOnDialogClickListener(new DuadDialog.OnDialogClickListener() {
            @Override
            public void onSubmit() {
                // Local mode removes the rows with no server call; server mode calls delete with
                // the id extra, which closes the screen only when the server answers 200.
                if (SharedPrefrenceUtil.getString(PersoninfoActivity.this, "re", "").equals("")) {
                    //删除数据库信息
                    SQLiteDatabase db = MyHelper.getWritableDatabase();
                    // With no where clause this removes every row of "user". In local mode that is
                    // only this person: AddInfoActivity keeps one member there.
                    db.delete("user", null, null);
                    Toast.makeText(PersoninfoActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                    // The toast and finish follow the delete directly, whatever number of rows it
                    // removed.
                    finish();
                } else {
                    delete(getIntent().getIntExtra("id", 0));
                }
            }
        });
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is chosen by the button's current label, which initLocalData or
                // initData set from the stored admin value; a label matching neither string
                // changes nothing.
                if (SharedPrefrenceUtil.getString(PersoninfoActivity.this, "re", "").equals("")) {
                    //判断是取消管理员还是设置管理员
                    if (remove.getText().toString().equals("解除管理员")) {
                        SQLiteDatabase db = MyHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("isManager", 2);
                        // Rows are matched by the displayed name, so every local row with that
                        // name gets isManager 2, which initLocalData reads as not an
                        // administrator.
                        db.update("user", values, "name=?", new String[]{name.getText().toString()});
                        db.close();
                        singleDialog.setButtonText("确定");
                        singleDialog.setContent("解除管理员成功");
                        singleDialog.getDialog().show();
                    } else if (remove.getText().toString().equals("设置为管理员")) {
                        SQLiteDatabase db = MyHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("isManager", 1);
                        db.update("user", values, "name=?", new String[]{name.getText().toString()});
                        db.close();
                        singleDialog.setButtonText("确定");
                        singleDialog.setContent("设置管理员成功");
                        singleDialog.getDialog().show();
                    }
                    //更新数据
                    initLocalData();
                } else {
                    if (remove.getText().toString().equals("解除管理员")) {
                        // Server mode passes the userId extra, not the id extra used for loading
                        // and deleting; if that extra is missing, 0 is sent.
                        deleteAdmin(getIntent().getIntExtra("userId", 0));
                    } else if (remove.getText().toString().equals("设置为管理员")) {
                        setAdmin(getIntent().getIntExtra("userId", 0));
                    }
                }
            }
        });

        //修改姓名
        change_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reached from the change_name prompt that initData shows when the person has no
                // name, so the edit box starts empty and any submitted text is sent.
                EditDialog dialog = new EditDialog(PersoninfoActivity.this);
                dialog.setTitle("修改姓名");
                dialog.setEditHint("请输入姓名");
                dialog.setTip("请输入姓名");
                dialog.getDialog().show();
                dialog.setOnDialogClickListener(new EditDialog.OnDialogClickListener() {
                    @Override
                    public void onSubmit(String edit) {
                        changeName(edit);
                    }
                });
            }
        });
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-fills the current name; submitting it unchanged sends no request.
                EditDialog dialog = new EditDialog(PersoninfoActivity.this);
                dialog.setTitle("修改姓名");
                dialog.setEdit(name.getText().toString());
                dialog.setEditHint("请输入姓名");
                dialog.setTip("请输入姓名");
                dialog.getDialog().show();
                dialog.setOnDialogClickListener(new EditDialog.OnDialogClickListener() {
                    @Override
                    public void onSubmit(String edit) {
                        //判断是否有过修改
                        if (!edit.equals(name.getText().toString())) {
                            changeName(edit);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the person by the id extra with the stored token and fills the views from the
     * response's data object. Face status follows faceImgId, the picture follows faceImgUrl, and
     * an empty name swaps the name view for the change_name prompt. isAdministrator 1 marks an
     * administrator and 2 a non-administrator; any other value leaves the badge and toggle label
     * as they were.
     */
    private void initData() {
        HttpUtil.getPersonInfo(getIntent().getIntExtra("id", 0), SharedPrefrenceUtil.getString(this, "token", ""), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("code") == 200) {
                        // The avatar takes the name's first character; the check is needed because
                        // substring(0, 1) throws on an empty string.
                        if (!jsonObject.getJSONObject("data").optString("name").equals("")) {
                            avatar.setText(jsonObject.getJSONObject("data").optString("name").substring(0, 1));
                        }
                        //判断人脸状态
                        if (!jsonObject.getJSONObject("data").optString("faceImgId").equals("")) {
                            // Status text here follows faceImgId alone; unlike initLocalData, the
                            // status colour is left as it was.
                            status.setText("已录入");
                            reset.setText("重新上传人脸信息");
                        } else {
                            status.setText("未录入");
                            reset.setText("上传人脸信息");
                        }
                        if (jsonObject.getJSONObject("data").optString("name").length() == 0) {
                            name.setVisibility(View.GONE);
                            change_name.setVisibility(View.VISIBLE);
                        } else {
                            name.setVisibility(View.VISIBLE);
                            change_name.setVisibility(View.GONE);
                            name.setText(jsonObject.getJSONObject("data").optString("name"));
                        }
                        person.setText("老师");
                        phone.setText(jsonObject.getJSONObject("data").optString("mobile"));
                        if (jsonObject.getJSONObject("data").optInt("isAdministrator") == 1) {
                            img_admin.setVisibility(View.VISIBLE);
                            remove.setText("解除管理员");
                        } else if (jsonObject.getJSONObject("data").optInt("isAdministrator") == 2) {
                            img_admin.setVisibility(View.GONE);
                            remove.setText("设置为管理员");
                        }
                        // The image area and watermark show only when a picture URL exists; the
                        // bitmap is downloaded separately, and the watermark appears only after it
                        // has arrived.
                        if (!jsonObject.getJSONObject("data").optString("faceImgUrl").equals("")) {
                            //显示图片区域
                            view_image.setVisibility(View.VISIBLE);
                            //根据网络地址显示图片
                            HttpUtil.download(jsonObject.getJSONObject("data").optString("faceImgUrl"), new BitmapCallback() {
                                @Override
                                public void onSuccess(Bitmap bitmap, Call call, Response response) {
                                    img_face.setImageBitmap(bitmap);
                                    water_mark.setVisibility(View.VISIBLE);
                                    // The enlarge listener is attached only after the download, so
                                    // the dialog can only open with a bitmap present; loginName
                                    // and loginPhone are still null if queryLoginUser has not
                                    // succeeded by then.
                                    img_face.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ImageDialog dialog = new ImageDialog(PersoninfoActivity.this);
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
                    } else if (jsonObject.optInt("code") == 10006) {
                        SingleDialog dialog = new SingleDialog(PersoninfoActivity.this);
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
                        Toast.makeText(PersoninfoActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(PersoninfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    /**
     * Loads the logged-in user with the token, without the HUD, and keeps the name and the last
     * four characters of the mobile. For example an 11-character mobile gives characters 8 to 11;
     * a mobile shorter than four characters throws inside the try, after loginName is set, and
     * loginPhone keeps its old value.
     */
    private void queryLoginUser() {
        HttpUtil.getLoginUser(SharedPrefrenceUtil.getString(this, "token", ""), new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("code") == 200) {
                        loginName = jsonObject.getJSONObject("data").optString("name");
                        String mobile = jsonObject.getJSONObject("data").optString("mobile");
                        loginPhone = mobile.substring(mobile.length() - 4, mobile.length());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(PersoninfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {

    }

    /**
     * Sends the new name to the server and updates the views only on code 200.
     */
    private void changeName(final String newName) {
        // Sends the DensityUtils corp id, the id extra and the token with the new name. The
        // request goes out in local mode too, and no table row is written here.
        HttpUtil.setQyUser(DensityUtils.getCropId(PersoninfoActivity.this), getIntent().getIntExtra("id", 0), newName,
                SharedPrefrenceUtil.getString(this, "token", ""), new StringCallback() {
                    @Override
                    public void onBefore(BaseRequest request) {
                        hud.show();
                    }

                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.optInt("code") == 200) {
                                name.setVisibility(View.VISIBLE);
                                change_name.setVisibility(View.GONE);
                                name.setText(newName);
                                // An empty new name leaves the avatar as it was, because
                                // substring(0, 1) would throw on it.
                                if (!newName.equals(""))
                                    avatar.setText(newName.substring(0, 1));
                            } else {
                                singleDialog.setButtonText("确定");
                                singleDialog.setContent(jsonObject.optString("msg"));
                                singleDialog.getDialog().show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        Toast.makeText(PersoninfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAfter(String s, Exception e) {
                        hud.dismiss();
                    }
                });
    }

    /**
     * On code 200 removes the person from this device as well: the table row whose uid equals id,
     * the face image and the stored features, then closes the screen. For example id 37 deletes
     * 2_37.jpg under SAVE_IMG_DIR and 2_37 under SAVE_FEATURE_DIR, both inside the app's external
     * "face" folder. The local cleanup runs only after code 200, so any other reply leaves rows
     * and files untouched.
     */
    private void delete(final int id) {
        HttpUtil.deletePerson(id, SharedPrefrenceUtil.getString(this, "token", ""), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("code") == 200) {
                        //删除数据库
                        SQLiteDatabase db = MyHelper.getWritableDatabase();
                        db.delete("user", "uid=?", new String[]{String.valueOf(id)});
                        db.close();
                        //删除图片
                        DensityUtils.deleteFile(getExternalFilesDir("face").getAbsolutePath()
                                + File.separator + FaceServer.SAVE_IMG_DIR + File.separator + "2_" + id + ".jpg");
                        //删除特征值
                        DensityUtils.deleteFile(getExternalFilesDir("face").getAbsolutePath()
                                + File.separator + FaceServer.SAVE_FEATURE_DIR + File.separator + "2_" + id);
                        Toast.makeText(PersoninfoActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (jsonObject.optInt("code") == 10006) {
                        SingleDialog dialog = new SingleDialog(PersoninfoActivity.this);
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
                        // Other codes show the message in the shared dialog and keep the screen
                        // open.
                        singleDialog.setButtonText("确定");
                        singleDialog.setContent(jsonObject.optString("msg"));
                        singleDialog.getDialog().show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(PersoninfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    /**
     * Asks the server, with the device IMEI and the token, to make uid an administrator. On code
     * 200 the label switches to the removal action, the badge shows, and isManager 1, which
     * initLocalData reads as administrator, is written to every local row with the displayed name.
     */
    private void setAdmin(int uid) {
        HttpUtil.setAdamin(uid, DensityUtils.getImei(this), SharedPrefrenceUtil.getString(this, "token", ""), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("code") == 200) {
                        singleDialog.setButtonText("确定");
                        singleDialog.setContent("设置管理员成功");
                        singleDialog.getDialog().show();
                        remove.setText("解除管理员");
                        img_admin.setVisibility(View.VISIBLE);
                        //修改数据库管理员状态
                        SQLiteDatabase db = MyHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("isManager", 1);
                        db.update("user", values, "name=?", new String[]{name.getText().toString()});
                        db.close();
                    } else if (jsonObject.optInt("code") == 10006) {
                        SingleDialog dialog = new SingleDialog(PersoninfoActivity.this);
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
                        Toast.makeText(PersoninfoActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(PersoninfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    /**
     * Counterpart of setAdmin: on code 200 the label returns to the set action, the badge hides
     * and matching local rows get isManager 2. Code 10006 and other codes are handled as in
     * setAdmin.
     */
    private void deleteAdmin(int uid) {
        HttpUtil.deleteAdamin(uid, DensityUtils.getImei(this), SharedPrefrenceUtil.getString(this, "token", ""), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("code") == 200) {
                        singleDialog.setButtonText("确定");
                        singleDialog.setContent("解除管理员成功");
                        singleDialog.getDialog().show();
                        remove.setText("设置为管理员");
                        img_admin.setVisibility(View.GONE);
                        //修改数据库管理员状态
                        SQLiteDatabase db = MyHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("isManager", 2);
                        db.update("user", values, "name=?", new String[]{name.getText().toString()});
                        db.close();
                    } else if (jsonObject.optInt("code") == 10006) {
                        SingleDialog dialog = new SingleDialog(PersoninfoActivity.this);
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
                        Toast.makeText(PersoninfoActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(PersoninfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    /**
     * Fills the views from the table with no request and no HUD. isManager 1 means administrator
     * and any other value means not. A face value of 1 means no face yet (red status) and 2 means
     * enrolled (grey); other values leave the status and button text as they were.
     */
    private void initLocalData() {
        Cursor cursor = MyHelper.getReadableDatabase().rawQuery("select * from user", null);
        // Only the first row is read. An empty table makes moveToFirst false and leaves every view
        // unchanged.
        if (cursor.moveToFirst()) {
            // The first character becomes the avatar; an empty name is skipped because
            // substring(0, 1) would throw.
            if (!cursor.getString(cursor.getColumnIndex("name")).equals(""))
                avatar.setText(cursor.getString(cursor.getColumnIndex("name")).substring(0, 1));
            //判断管理员
            if (cursor.getInt(cursor.getColumnIndex("isManager")) == 1) {
                img_admin.setVisibility(View.VISIBLE);
                remove.setText("解除管理员");
            } else {
                img_admin.setVisibility(View.GONE);
                remove.setText("设置为管理员");
            }
            name.setText(cursor.getString(cursor.getColumnIndex("name")));
            if (cursor.getInt(cursor.getColumnIndex("face")) == 1) {
                status.setTextColor(Color.parseColor("#EC3636"));
                status.setText("未录入");
                reset.setText("上传人脸信息");
            } else if (cursor.getInt(cursor.getColumnIndex("face")) == 2) {
                status.setTextColor(Color.parseColor("#888888"));
                status.setText("已录入");
                reset.setText("重新上传人脸信息");
            }
            person.setText("老师");
            phone.setText(cursor.getString(cursor.getColumnIndex("mobile")));
        }
        // Closed on both paths, including when the table is empty.
        cursor.close();
    }

    /**
     * Local mode goes straight to RegisterFaceActivity, with no cap check and no isManager extra.
     * Server mode first fetches a list for this device's IMEI and compares its length with
     * MAX_FACE, then either shows the pay dialog or starts registration.
     */
    private void initFace() {
        if (SharedPrefrenceUtil.getString(this, "re", "").equals("")){
            Intent intent = new Intent(PersoninfoActivity.this, RegisterFaceActivity.class);
            intent.putExtra("id", getIntent().getIntExtra("id", 1));
            intent.putExtra("name", name.getText().toString());
            intent.putExtra("type", 2);
            startActivity(intent);
            return;
        }
        HttpUtil.getFlies(DensityUtils.getImei(PersoninfoActivity.this), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("code") == 200){
                        //人脸录入达到上限时弹出付费提示
                        if (jsonObject.getJSONArray("data").length() >= MAX_FACE && DensityUtils.getVip(PersoninfoActivity.this) == 0
                                && reset.getText().toString().equals("上传人脸信息")){
                            PayDialog dialog = new PayDialog(PersoninfoActivity.this);
                            dialog.setOnPayClickListener(new PayDialog.OnPayClickListener() {
                                @Override
                                public void onPay() {
                                    wxPay();
                                }
                            });
                            dialog.getDialog().show();
                            return;
                        }
                        //跳转录脸页面
                        int isAdmin = 0;
                        if (img_admin.getVisibility() == View.VISIBLE)
                            isAdmin = 1;
                        Intent intent = new Intent(PersoninfoActivity.this, RegisterFaceActivity.class);
                        intent.putExtra("id", getIntent().getIntExtra("id", 0));
                        intent.putExtra("name", name.getText().toString());
                        intent.putExtra("type", 2);
                        intent.putExtra("isManager", isAdmin);
                        startActivity(intent);
                    }else {
                        Toast.makeText(PersoninfoActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(PersoninfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        //获取本地数据库数据
        if (SharedPrefrenceUtil.getString(PersoninfoActivity.this, "re", "").equals("")) {
            initLocalData();
        } else {
            initData();
        }
    }

    /**
     * Asks the server for a payment order for this corp id and turns its wx object into a PayReq
     * sent through the WeChat SDK. orderId is stored before sendReq so it is already set when the
     * PayEvent for this payment reaches onGetPayCode.
     */
    private void wxPay() {
        HttpUtil.wxPay(DensityUtils.getCropId(PersoninfoActivity.this), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("code") == 200) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONObject config = data.getJSONObject("wx");
                        api.registerApp("YOUR_WX_APP_ID");
                        PayReq request = new PayReq();
                        request.appId = config.optString("appId");
                        request.partnerId = config.optString("partnerId");
                        request.prepayId = config.optString("prepayId");
                        request.packageValue = config.optString("packageValue");
                        request.nonceStr = config.optString("nonceStr");
                        // timeStamp is read with getString, so a missing key throws and no request
                        // is sent, while the optString fields fall back to an empty string.
                        request.timeStamp = config.getString("timeStamp");
                        request.sign = config.optString("sign");
                        orderId = data.optString("outTradeNo");
                        api.sendReq(request);
                    } else {
                        Toast.makeText(PersoninfoActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(PersoninfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes the EventBus registration made in onCreate, after which PayEvents no longer
        // reach this activity.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
