/*
 * Lets the user pick labels for a member, keeping the picks in an id-to-name map. onCreate must
 * run initView, initChoice and initData in that order. initView reads "type" and builds the list,
 * initChoice loads the preselected labels for that type, and initData fetches the company's labels
 * and marks each one whose id is already chosen. Tapping an item toggles it in the map and in its
 * Label type flag, and the add button creates a label on the server and reloads the list. Save
 * either returns the map to the caller or, for type 2, sends the ids for "studentId" to the
 * server.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.bundle.SerializableMap;
import com.hk.zalrovel.face.common.Label;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.view.adapter.LabelAdapter;
import com.hk.zalrovel.face.view.dialog.EditDialog;
import com.hk.zalrovel.face.view.dialog.SingleDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/*
    选择标签
    type 1：来自添加成员，选中的标签以 "label"（SerializableMap）返回，结果码 100
    type 2：来自学生信息，保存时提交到服务器
 */

public class LabelActivity extends BaseActivity {

    /**
     * Result code set together with the "label" extra when picks are returned in type 1.
     */
    private static final int LABEL_ACTIVITY_RESULT_CODE = 100;
    private KProgressHUD hud;
    private ImageView btn_back;
    private TextView titleView, btn_add, btn_save;
    private RecyclerView recycler;
    private LabelAdapter adapter;
    /**
     * The same list is given to the adapter at construction; initData refills it in place and
     * hands it back through setLabelAdapter.
     */
    private List<Label> labels = new ArrayList<>();
    // 已选标签：id -> 名称
    private Map<Integer, String> choice = new LinkedHashMap<>();
    private int type;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label);
        initView();
        initChoice();
        initData();
    }

    private void initView() {
        titleView = findViewById(R.id.titleView);
        btn_back = findViewById(R.id.btn_back);
        btn_add = findViewById(R.id.btn_add);
        btn_save = findViewById(R.id.btn_save);
        recycler = findViewById(R.id.recycler);
        titleView.setText("选择标签");
        // Must be read here, before initChoice, which decides by type how to parse the "label"
        // extra; the default is 1.
        type = getIntent().getIntExtra("type", 1);
        adapter = new LabelAdapter(this, labels);
        recycler.setLayoutManager(new FlexboxLayoutManager(this));
        recycler.setAdapter(adapter);
        hud = KProgressHUD.create(LabelActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setDimAmount(0.5f);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        adapter.setOnItemClickListener(new LabelAdapter.OnItemClickListener() {
            @Override
            public void onItem(int position) {
                // 点击选中或取消
                Label item = labels.get(position);
                if (choice.containsKey(item.getId())) {
                    choice.remove(item.getId());
                    item.setType(0);
                } else {
                    choice.put(item.getId(), item.getTagName());
                    item.setType(1);
                }
                adapter.notifyItemChanged(position);
            }
        });
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditDialog dialog = new EditDialog(LabelActivity.this);
                dialog.setTitle("新建标签");
                dialog.setEditHint("请输入标签名称");
                dialog.setTip("请输入标签名称");
                dialog.getDialog().show();
                dialog.setOnDialogClickListener(new EditDialog.OnDialogClickListener() {

                    @Override
                    public void onSubmit(String s) {
                        // The dialog's text is sent as given; on success the whole list is fetched
                        // again, with the current picks kept.
                        addLabel(s);
                    }
                });
            }
        });
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save acts only when isFastClick returns true.
                if (DensityUtils.isFastClick()) {
                    if (type == 2) {
                        saveLabel();
                    } else {
                        // Any type other than 2 returns the map wrapped in SerializableMap under
                        // "label" with result code 100, with no server call.
                        SerializableMap bundleMap = new SerializableMap();
                        bundleMap.setMap(choice);
                        Intent intent = new Intent();
                        intent.putExtra("label", bundleMap);
                        setResult(LABEL_ACTIVITY_RESULT_CODE, intent);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * 读取调用方传入的已选标签
     */
    private void initChoice() {
        try {
            if (type == 2) {
                // Type 2 passes "label" as a JSON array string of objects with "id" and "tagName";
                // for example, [{"id":3,"tagName":"A"}] adds 3 -> "A". A malformed string throws
                // before the loop and is caught below, leaving choice empty.
                JSONArray array = new JSONArray(getIntent().getStringExtra("label"));
                for (int i = 0; i < array.length(); i++) {
                    choice.put(array.getJSONObject(i).optInt("id"), array.getJSONObject(i).optString("tagName"));
                }
            } else {
                // Other types read a SerializableMap under "label", the same form this screen
                // returns on save. A missing one or a null inner map leaves nothing chosen.
                SerializableMap bundleMap = (SerializableMap) getIntent().getSerializableExtra("label");
                if (bundleMap != null && bundleMap.getMap() != null) {
                    choice.putAll(bundleMap.getMap());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取企业标签列表
     */
    private void initData() {
        // Uses the stored "token", or "" when none is stored.
        HttpUtil.getLabel(DensityUtils.getCropId(this), SharedPrefrenceUtil.getString(this, "token", ""), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("code") == 200) {
                        JSONArray array = object.getJSONArray("data");
                        // The list is cleared first, so a reload after addLabel replaces the
                        // entries instead of appending to them.
                        labels.clear();
                        for (int i = 0; i < array.length(); i++) {
                            Label item = new Label();
                            item.setId(array.getJSONObject(i).optInt("id"));
                            item.setTagName(array.getJSONObject(i).optString("tagName"));
                            // Picks made before a reload survive because they live in choice, and
                            // reloaded items are marked from it.
                            item.setType(choice.containsKey(item.getId()) ? 1 : 0);
                            labels.add(item);
                        }
                        adapter.setLabelAdapter(labels);
                    } else {
                        showError(object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(LabelActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    /**
     * 新建标签，成功后刷新列表
     */
    private void addLabel(String tagName) {
        HttpUtil.addLabel(DensityUtils.getCropId(this), tagName, SharedPrefrenceUtil.getString(this, "token", ""), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("code") == 200) {
                        initData();
                    } else {
                        showError(object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(LabelActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    /**
     * 保存学生标签（type 2）
     */
    private void saveLabel() {
        // Joins the chosen ids with commas in insertion order: choice {3:"A", 7:"B"} gives "3,7",
        // and an empty choice sends an empty string.
        String tagIds = "";
        Iterator<Integer> iterator = choice.keySet().iterator();
        while (iterator.hasNext()) {
            tagIds += iterator.next();
            if (iterator.hasNext()) {
                tagIds += ",";
            }
        }
        // studentId comes from the intent, with 0 as default.
        HttpUtil.saveLabel(DensityUtils.getCropId(this), getIntent().getIntExtra("studentId", 0), tagIds,
                SharedPrefrenceUtil.getString(this, "token", ""), new StringCallback() {
                    @Override
                    public void onBefore(BaseRequest request) {
                        hud.show();
                    }

                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject object = new JSONObject(s);
                            if (object.optInt("code") == 200) {
                                Toast.makeText(LabelActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                // Type 2 closes only after the server confirms; on failure the
                                // screen stays open with the picks intact.
                                finish();
                            } else {
                                showError(object);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        Toast.makeText(LabelActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAfter(String s, Exception e) {
                        hud.dismiss();
                    }
                });
    }

    /**
     * 10006 弹窗后返回并关闭成员列表，其余显示服务器消息
     */
    private void showError(JSONObject object) {
        // Code 10006 shows a dialog whose confirm goes back from here and also finishes
        // FaceInfoActivity through its static instance. Any other code just toasts the server's
        // "msg".
        if (object.optInt("code") == 10006) {
            SingleDialog dialog = new SingleDialog(LabelActivity.this);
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
            Toast.makeText(LabelActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Nothing is done with permission results here.
     */
    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {

    }
}
