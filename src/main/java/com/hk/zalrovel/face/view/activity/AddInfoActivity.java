/*
 * Collects a new member's details on one form with two modes and saves them either to the local
 * SQLite "user" table or to the server through HttpUtil. The student mode takes a name, a gender,
 * an optional birthday and tags; the staff mode takes a name, a phone number and a manager switch.
 * Tapping student or person picks the mode, and each first wipes the form through clear(); the
 * save handler then reads which panel is visible to choose the checks and the save path. Whether
 * the "re" preference string is empty decides the save path and whether tag choosing is offered.
 * Each local save, and each server save answered with code 200, opens RegisterFaceActivity with
 * the member's id, name and type and then closes this screen.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.bundle.SerializableMap;
import com.hk.zalrovel.face.common.Label;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.util.PickerViewUtil;
import com.hk.zalrovel.face.util.TimeUtils;
import com.hk.zalrovel.face.view.adapter.LabelAdapter;
import com.hk.zalrovel.face.view.dialog.SingleDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.pili.uiarch.utils.SharedPrefrenceUtil;
import com.pili.uiarch.widget.AlphaTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/*
    添加成员
 */

public class AddInfoActivity extends BaseActivity {

    /**
     * Serves as the request code for LabelActivity and also as the result code it must send back;
     * onActivityResult reads tags only when both equal 100.
     */
    private static final int LABEL_ACTIVITY_RESULT_CODE = 100;
    private KProgressHUD hud;
    private ImageView btn_back;
    private TextView person, student, boy, girl, titleView, text_birthday, text_gender, text_label;
    private LinearLayout view_stu, view_sta;
    private RelativeLayout view_manager, choice_birthday, choice_label;
    private Switch person_switch;
    private AlphaTextView btn_save;
    private AppCompatEditText edit_stu_name, edit_sta_name, edit_phone;
    private RecyclerView recycler;
    private LabelAdapter adapter;
    /**
     * One shared, mutable tag list: the adapter is built on this same instance, onActivityResult
     * refills it, clear() empties it, and getLabelMap and getStudentLabel read it.
     */
    private List<Label> labels = new ArrayList<>();
    private PickerViewUtil picker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addinfo);
        // initView must run before initLayout, because initLayout changes choice_label, and
        // initView is where that view is looked up.
        initView();
        initLayout();
    }

    /**
     * 初始化视图控件
     */
    private void initView() {
        edit_stu_name = findViewById(R.id.edit_stu_name);
        edit_sta_name = findViewById(R.id.edit_sta_name);
        edit_phone = findViewById(R.id.edit_phone);
        recycler = findViewById(R.id.recycler);
        student = findViewById(R.id.student);
        person = findViewById(R.id.person);
        boy = findViewById(R.id.boy);
        girl = findViewById(R.id.girl);
        text_gender = findViewById(R.id.text_gender);
        choice_birthday = findViewById(R.id.choice_birthday);
        choice_label = findViewById(R.id.choice_label);
        view_manager = findViewById(R.id.view_manager);
        view_stu = findViewById(R.id.view_stu);
        view_sta = findViewById(R.id.view_sta);
        person_switch = findViewById(R.id.person_switch);
        titleView = findViewById(R.id.titleView);
        text_birthday = findViewById(R.id.text_birthday);
        text_label = findViewById(R.id.text_label);
        btn_save = findViewById(R.id.btn_save);
        btn_back = findViewById(R.id.btn_back);
        titleView.setText("添加成员");
        // The adapter holds the labels field itself, so the later clear() and refill act on the
        // list it was built with.
        adapter = new LabelAdapter(this, labels);
        recycler.setLayoutManager(new FlexboxLayoutManager(this));
        recycler.setAdapter(adapter);
        // One HUD is reused for both network saves; each request's onBefore shows it and onAfter
        // hides it.
        hud = KProgressHUD.create(AddInfoActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setDimAmount(0.5f);
        picker = new PickerViewUtil(this);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        student.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clear() resets every input of both forms, so switching mode never carries a
                // name, gender, birthday, switch state or tags across.
                clear();//重置界面
                view_stu.setVisibility(View.VISIBLE);
                view_sta.setVisibility(View.GONE);
                student.setBackgroundResource(R.drawable.bg_btn);
                person.setBackgroundResource(R.drawable.bg_btn_nocheck);
            }
        });
        person.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();//重置界面
                view_stu.setVisibility(View.GONE);
                view_sta.setVisibility(View.VISIBLE);
                // The manager switch row is shown only when DensityUtils.isBindWX returns false
                // for this screen.
                if (DensityUtils.isBindWX(AddInfoActivity.this)) {
                    view_manager.setVisibility(View.GONE);
                } else {
                    view_manager.setVisibility(View.VISIBLE);
                }
                student.setBackgroundResource(R.drawable.bg_btn_nocheck);
                person.setBackgroundResource(R.drawable.bg_btn);
            }
        });
        boy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boy.setBackgroundResource(R.drawable.bg_btn);
                girl.setBackgroundResource(R.drawable.bg_btn_nocheck);
                // The save check and addStudentData compare this text with these exact literals,
                // so it drives both validation and the gender code sent to the server.
                text_gender.setText("男");
            }
        });
        girl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boy.setBackgroundResource(R.drawable.bg_btn_nocheck);
                girl.setBackgroundResource(R.drawable.bg_btn);
                text_gender.setText("女");
            }
        });
        picker.setOnPickClickListener(new PickerViewUtil.OnPickerClickListener() {
            @Override
            public void onTimeSelect(Date date) {
                // The picked date is shown in a darker colour, formatted by TimeUtils.getTime,
                // replacing the grey placeholder that clear() sets.
                text_birthday.setTextColor(Color.parseColor("#202020"));
                text_birthday.setText(TimeUtils.getTime(date));
            }

            @Override
            public void onOptionsSelect(String str) {

            }

            @Override
            public void onTwoOptionsSelect(String str) {

            }

            @Override
            public void onCitySelect(String province, String city, String county, String areaCode) {

            }
        });
        choice_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden first so it does not sit over the date picker.
                clearPage();
                picker.ShowTimePickView();
            }
        });
        choice_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // LabelActivity opens only when DensityUtils.isFastClick() returns true; it
                // receives type 1 and the current tags as a SerializableMap.
                if (DensityUtils.isFastClick()) {
                    Intent intent = new Intent(AddInfoActivity.this, LabelActivity.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("label", getLabelMap());
                    startActivityForResult(intent, LABEL_ACTIVITY_RESULT_CODE);
                }
            }
        });
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before validation, so a toast or the next screen is not
                // covered by it.
                clearPage();
                if (DensityUtils.isFastClick()) {
                    // The visible panel decides the mode; if neither panel is visible, no mode has
                    // been picked yet and the last branch asks for one.
                    if (view_stu.getVisibility() == View.VISIBLE) {
                        if (edit_stu_name.getText().toString().trim().equals("")) {
                            Toast.makeText(AddInfoActivity.this, "请输入姓名", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Gender text still equal to the placeholder set by clear() means neither
                        // gender button has been tapped since the last reset.
                        if (text_gender.getText().toString().trim().equals("请选择性别")) {
                            Toast.makeText(AddInfoActivity.this, "请选择性别", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // An empty "re" preference sends the student to the local table; any other
                        // value sends it to the server.
                        if (SharedPrefrenceUtil.getString(AddInfoActivity.this, "re", "").equals("")) {
                            addStudentLocalData();
                        } else {
                            addStudentData();
                        }
                    } else if (view_sta.getVisibility() == View.VISIBLE) {
                        if (edit_sta_name.getText().toString().trim().equals("")) {
                            Toast.makeText(AddInfoActivity.this, "请输入姓名", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The phone is only checked for being non-blank; no format is checked
                        // here.
                        if (edit_phone.getText().toString().trim().equals("")) {
                            Toast.makeText(AddInfoActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (SharedPrefrenceUtil.getString(AddInfoActivity.this, "re", "").equals("")) {
                            addPersonLocalData();
                        } else {
                            addPersonData();
                        }
                    } else {
                        Toast.makeText(AddInfoActivity.this, "请选择身份", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * 初始化布局
     */
    private void initLayout() {
        // Tag choosing is shown only when "re" is non-empty, which is the same case in which saves
        // go to the server and tag ids are sent.
        if (SharedPrefrenceUtil.getString(this, "re", "").equals("")) {
            choice_label.setVisibility(View.GONE);
        } else {
            choice_label.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化标签列表
     */
    private void initLabel(List<Label> labels) {
        // A non-empty list hides the placeholder text and pushes the list into the adapter; an
        // empty list shows the placeholder and hides the recycler.
        if (labels.size() > 0) {
            text_label.setVisibility(View.GONE);
            recycler.setVisibility(View.VISIBLE);
            adapter.setLabelAdapter(labels);
        } else {
            text_label.setVisibility(View.VISIBLE);
            recycler.setVisibility(View.GONE);
        }
    }

    /**
     * 标签序列化
     *
     * @return SerializableMap
     */
    private SerializableMap getLabelMap() {
        // Keys are tag ids, so two labels with the same id collapse into one entry holding the
        // later name, and HashMap does not keep the list's order.
        Map<Integer, String> map = new HashMap<>();
        for (Label label : labels) {
            map.put(label.getId(), label.getTagName());
        }
        SerializableMap bundleMap = new SerializableMap();
        bundleMap.setMap(map);
        return bundleMap;
    }

    /**
     * 添加学生数据
     */
    private void addStudentData() {
        // Gender code sent to the server: 1 for 男, 2 for 女, and 0 if the text is anything else,
        // such as the placeholder.
        int gender = 0;
        if (text_gender.getText().toString().equals("男")) {
            gender = 1;
        } else if (text_gender.getText().toString().equals("女")) {
            gender = 2;
        }
        // The birthday is sent as an empty string while the placeholder is still showing;
        // otherwise the picked date text is sent as it is shown.
        String birthday = text_birthday.getText().toString().trim().equals(
                "请选择出生年月日") ? "" : text_birthday.getText().toString();
        // The request carries the tag id string, the untrimmed name, the gender code, the
        // birthday, the device IMEI and the stored "token" preference.
        HttpUtil.setStudentRegister(getStudentLabel(), edit_stu_name.getText().toString(), gender,
                birthday, DensityUtils.getImei(this), SharedPrefrenceUtil.getString(this,
                        "token", ""), new StringCallback() {
                    @Override
                    public void onBefore(BaseRequest request) {
                        hud.show();
                    }

                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject object = new JSONObject(s);
                            // Code 200 returns the new member under data; its id and name go to
                            // RegisterFaceActivity with type 1, and this screen finishes.
                            if (object.optInt("code") == 200) {
                                Intent intent = new Intent(AddInfoActivity.this, RegisterFaceActivity.class);
                                intent.putExtra("id", object.getJSONObject("data").optInt("id"));
                                intent.putExtra("name", object.getJSONObject("data").optString("name"));
                                intent.putExtra("type", 1);
                                startActivity(intent);
                                finish();
                            } else if (object.optInt("code") == 10006) {
                                SingleDialog dialog = new SingleDialog(AddInfoActivity.this);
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
                                Toast.makeText(AddInfoActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // Network or HTTP failures show a generic toast; the form keeps its
                        // contents.
                        Toast.makeText(AddInfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAfter(String s, Exception e) {
                        // Hides the HUD once the request ends, whether it succeeded or failed.
                        hud.dismiss();
                    }
                });
    }

    /**
     * 关闭焦点，隐藏键盘
     */
    private void clearPage() {
        // Hides the keyboard with the decor view's window token; of the three inputs, only
        // edit_stu_name has its focus cleared here.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().peekDecorView().getWindowToken(), 0);
        edit_stu_name.clearFocus();
    }

    /**
     * 添加员工数据
     */
    private void addPersonData() {
        // Manager flag: 1 when the switch is on, 2 when it is off; the same value is sent to the
        // server and, on success, passed on as isManager.
        int isManager = person_switch.isChecked() ? 1 : 2;
        HttpUtil.setPersonRegister(edit_sta_name.getText().toString(), edit_phone.getText().toString(),
                isManager, DensityUtils.getImei(this), SharedPrefrenceUtil.getString(this,
                        "token", ""), new StringCallback() {
                    @Override
                    public void onBefore(BaseRequest request) {
                        hud.show();
                    }

                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject object = new JSONObject(s);
                            if (object.optInt("code") == 200) {
                                Intent intent = new Intent(AddInfoActivity.this, RegisterFaceActivity.class);
                                intent.putExtra("id", object.getJSONObject("data").optInt("id"));
                                intent.putExtra("name", object.getJSONObject("data").optString("name"));
                                // Type 2 marks staff, where the student path uses 1; staff also
                                // pass isManager to the next screen.
                                intent.putExtra("type", 2);
                                intent.putExtra("isManager", isManager);
                                startActivity(intent);
                                finish();
                            } else if (object.optInt("code") == 10006) {
                                SingleDialog dialog = new SingleDialog(AddInfoActivity.this);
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
                                Toast.makeText(AddInfoActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        Toast.makeText(AddInfoActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAfter(String s, Exception e) {
                        hud.dismiss();
                    }
                });
    }

    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {

    }

    /**
     * 添加学生数据（本地）
     */
    private void addStudentLocalData() {
        // Every row of user is deleted before the insert, so the table ends up holding just this
        // member, with uid 1, which matches the id 1 passed on below.
        SQLiteDatabase db = MyHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        db.delete("user", null, null);
        values.put("uid", 1);
        values.put("name", edit_stu_name.getText().toString().trim());
        // The gender text itself (男 or 女) is stored under the column gander, not the 1/2 code that
        // the server path sends.
        values.put("gander", text_gender.getText().toString().trim());
        // As in addStudentData, the birthday placeholder is stored as an empty string.
        if (text_birthday.getText().toString().trim().equals("请选择出生年月日")) {
            values.put("birthday", "");
        } else {
            values.put("birthday", text_birthday.getText().toString());
        }
        values.put("type", 1);
        values.put("face", 1);
        db.insert("user", null, values);
        // The database is closed before the next screen starts.
        db.close();//关闭数据库
        Intent intent = new Intent(AddInfoActivity.this, RegisterFaceActivity.class);
        intent.putExtra("id", 1);
        intent.putExtra("name", edit_stu_name.getText().toString());
        intent.putExtra("type", 1);
        startActivity(intent);
        finish();
    }

    /**
     * 添加员工数据（本地）
     */
    private void addPersonLocalData() {
        SQLiteDatabase db = MyHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // As in the student path, the table is wiped first, so the staff member replaces any
        // earlier local member under uid 1.
        db.delete("user", null, null);
        values.put("uid", 1);
        values.put("name", edit_sta_name.getText().toString().trim());
        values.put("mobile", edit_phone.getText().toString().trim());
        // The same 1-for-on, 2-for-off manager code as the server path is stored locally.
        if (person_switch.isChecked()) {
            values.put("isManager", 1);
        } else {
            values.put("isManager", 2);
        }
        values.put("type", 2);
        values.put("face", 1);
        db.insert("user", null, values);
        db.close();//关闭数据库
        Intent intent = new Intent(AddInfoActivity.this, RegisterFaceActivity.class);
        intent.putExtra("id", 1);
        intent.putExtra("name", edit_sta_name.getText().toString());
        intent.putExtra("type", 2);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Tags are read only when both the request and the result code are 100; a missing intent
        // or map returns early and leaves the current tags unchanged.
        if (requestCode == LABEL_ACTIVITY_RESULT_CODE) {
            if (resultCode == LABEL_ACTIVITY_RESULT_CODE) {
                if (data == null) return;
                SerializableMap bundleMap = (SerializableMap) data.getSerializableExtra("label");
                if (bundleMap == null) return;
                // The list is rebuilt from the returned map, each tag gets type 1, and its order
                // follows the map's iteration order.
                labels.clear();
                for (Map.Entry<Integer, String> entry : bundleMap.getMap().entrySet()) {
                    Label label = new Label();
                    label.setId(entry.getKey());
                    label.setTagName(entry.getValue());
                    label.setType(1);
                    labels.add(label);
                }
                initLabel(labels);
            }
        }
    }

    /**
     * 获取学生提交的标签
     */
    private String getStudentLabel() {
        // A visible placeholder means no tags have been chosen, so an empty string is sent.
        if (text_label.getVisibility() == View.VISIBLE) return "";
        String tagIds = "";
        // Builds a comma-joined id list: ids 3 and 7 give "3,7,", and the last character is then
        // cut to give "3,7".
        for (int i = 0; i < labels.size(); i++) {
            try {
                tagIds += labels.get(i).getId() + ",";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tagIds.substring(0, tagIds.length() - 1);
    }

    /**
     * 清空内容
     */
    private void clear() {
        edit_stu_name.setText("");
        edit_stu_name.clearFocus();
        edit_sta_name.setText("");
        edit_sta_name.clearFocus();
        edit_phone.setText("");
        edit_phone.clearFocus();
        // Gender and birthday go back to their grey placeholder texts; both save checks and both
        // birthday writes test for exactly these strings.
        text_gender.setTextColor(Color.parseColor("#C0C4CC"));
        text_gender.setText("请选择性别");
        boy.setBackgroundResource(R.drawable.bg_btn_nocheck);
        girl.setBackgroundResource(R.drawable.bg_btn_nocheck);
        text_birthday.setTextColor(Color.parseColor("#C0C4CC"));
        text_birthday.setText("请选择出生年月日");
        person_switch.setChecked(false);
        // Emptying the list and calling initLabel shows the placeholder again, which
        // getStudentLabel treats as having no tags.
        labels.clear();
        initLabel(labels);
    }

}
