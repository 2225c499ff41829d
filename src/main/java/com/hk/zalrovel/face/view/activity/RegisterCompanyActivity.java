/*
 * Lets a user either register a new company or ask to join an existing one, proving a phone number
 * with an SMS code. Typing in the company field searches the server and fills the autocomplete
 * list. Picking a suggestion stores its ids in corpId and wxId, so submit takes the join path;
 * with no selection it takes the register path. An 11-digit phone enables the code button directly
 * when no company is chosen, or first checks the number against the chosen company in getAdamin.
 * Sending a code starts a background countdown that relabels the button each second through
 * mHandler, and the shared counting flag lets other code end it early. Every request except the
 * company search shows hud before it runs and dismisses it afterwards, and a reply counts as
 * success only when its code field is 200.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.view.adapter.MyArrayAdapter;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.pili.uiarch.widget.AlphaButton;
import com.pili.uiarch.widget.AlphaTextView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterCompanyActivity extends BaseActivity {

    private ImageView btn_back;
    private TextView titleView, text_error, tip;
    private AlphaButton btn_submit;
    private AlphaTextView text_getcode, privacy;
    private AutoCompleteTextView edit_company;
    private AppCompatEditText edit_phone, edit_code, edit_backups;
    /**
     * Shared between the UI thread and the countdown thread. True lets MyCountDownTimer keep
     * ticking, and false makes it return at its next check. It starts true and is set true again
     * just before each countdown starts.
     */
    private boolean counting = true;
    private KProgressHUD hud;
    private View tip_line;

    /**
     * Holds the selected suggestion's JSON "id" field, not its "corpId". While it is empty, submit
     * runs register(), and an 11-digit phone enables the code button without asking the server.
     */
    private String corpId;
    /**
     * Holds the selected suggestion's JSON "corpId" field. getAdamin does nothing while it is
     * empty.
     */
    private String wxId;
    private MyArrayAdapter<JSONObject> adapter;
    /**
     * Backing list for adapter. SearchCompamy refills it in place and passes it to
     * adapter.setMyArrayAdapter again after each non-empty result.
     */
    private final List<JSONObject> datas = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_company);
        initView();
    }

    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {

    }

    private void initView() {
        titleView = findViewById(R.id.titleView);
        text_error = findViewById(R.id.text_error);
        btn_back = findViewById(R.id.btn_back);
        btn_submit = findViewById(R.id.btn_submit);
        privacy = findViewById(R.id.privacy);

        tip_line = findViewById(R.id.tip_line);
        tip = findViewById(R.id.tip);

        text_getcode = findViewById(R.id.text_getcode);
        edit_company = findViewById(R.id.edit_company);
        edit_phone = findViewById(R.id.edit_phone);
        edit_code = findViewById(R.id.edit_code);
        edit_backups = findViewById(R.id.edit_backups);

        titleView.setText("登录");

        // The listener set further down supplies the display text, highlighting, filtering and
        // selection handling for these JSON entries.
        adapter = new MyArrayAdapter<>(this, R.layout.item_simple_list, android.R.id.text1, datas);

        edit_company.setAdapter(adapter);

        // One spinner, dimmed to half, is reused by every request that shows progress: shown in
        // onBefore, dismissed in onAfter.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setDimAmount(0.5f);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        edit_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the mismatch message that getAdamin shows for a rejected number.
                text_error.setVisibility(View.GONE);
                // Only exactly 11 characters act here. With 10 or 12 the code button keeps
                // whatever state it had.
                if (s.toString().length() == 11) {
                    if (TextUtils.isEmpty(corpId)) {
                        text_getcode.setTextColor(Color.parseColor("#409EFF"));
                        text_getcode.setClickable(true);
                        text_getcode.setText("获取验证码");
                        // Clearing counting ends any countdown still running. The lines above
                        // restore the button themselves, because an early-ending countdown does not
                        // reset it.
                        counting = false;
                    } else {
                        // With a company selected, the button is re-enabled only after the server
                        // accepts this number for that company.
                        getAdamin(s.toString());
                    }
                }
            }
        });
        text_getcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is acted on only when DensityUtils.isFastClick() returns true; the
                // same check guards submit and the privacy link.
                if (DensityUtils.isFastClick()) {
                    if (edit_phone.getText().toString().trim().equals("")) {
                        Toast.makeText(RegisterCompanyActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    getPhoneCode(edit_phone.getText().toString().trim());
                }
            }
        });
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DensityUtils.isFastClick()) {
                    // Hides the soft keyboard using the decor view's window token, then drops
                    // focus from all inputs before the request starts.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().peekDecorView().
                            getWindowToken(), 0);
                    clearFocus();
                    // No company selected: register a new one, otherwise join the selected one
                    if (TextUtils.isEmpty(corpId)){
                        register();
                    }else {
                        join();
                    }
                }
            }
        });
        edit_company.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A blank or all-space company name clears any selection instead of searching; any
                // other text sends a new search.
                if (s.toString().trim().equals("")) {
                    clearData();
                } else {
                    SearchCompamy(s.toString());
                }
            }
        });
        adapter.setOnItemTextListener(new MyArrayAdapter.OnItemTextListener<JSONObject>() {
            @Override
            public void onItemClickListener(@Nullable JSONObject data) {
                tip.setVisibility(View.VISIBLE);
                tip_line.setVisibility(View.GONE);
                // Note the crossover: the entry's "id" goes into corpId and its "corpId" into
                // wxId. join() later sends corpId.
                corpId = data.optString("id");

                wxId = data.optString("corpId");
                // Setting the text fires the company watcher above, which runs another search with
                // the full name.
                edit_company.setText(data.optString("corpName"));
                Editable edit=edit_company.getText();
                // Moves the cursor to the end of the filled-in name so further typing appends.
                Selection.setSelection(edit, edit.length());
                edit_company.dismissDropDown();
            }

            @Override
            public CharSequence selectedItemText(@Nullable JSONObject data) {
                // A visible tip marks an active selection, so producing an item's selected text
                // first drops the stored ids. A null item yields empty text.
                if (tip.getVisibility() == View.VISIBLE) {
                    clearData();
                }
                return data == null ? "" : data.optString("corpName");
            }

            @Override
            public CharSequence ListItemText(@Nullable JSONObject data, String text) {
                // Example: name "Acme Tech" and text "tech". The exact indexOf gives -1, and the
                // lowercase search finds 5, so characters 5 to 9 are colored.
                String name = data == null ? "" : data.optString("corpName");
                if (text.length() > 0) {
                    // 找到关键字所在位置
                    int start = name.indexOf(text);
                    if (start == -1) {
                        // 没有找到，则忽略大小写查找
                        start = name.toLowerCase().indexOf(text.toLowerCase());
                    }
                    // 关键字高亮
                    if (start > -1) {
                        return setTextColor(name, start, start + text.length(), Color.parseColor("#409EFF"));
                    }
                }
                return name;
            }

            @Override
            public boolean filterItem(@NonNull JSONObject jsonObject, String text) {
                // Case-insensitive substring match on corpName. An entry without corpName matches
                // only an empty query, because optString returns an empty string.
                return jsonObject.optString("corpName").toLowerCase().contains(text.toLowerCase());
            }

            @Override
            public boolean selectedWx(@NonNull JSONObject jsonObject) {
               // True when the entry has a non-blank "corpId", the same field that is copied into
               // wxId on selection.
               return !TextUtils.isEmpty(jsonObject.optString("corpId").trim());
            }
        });
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DensityUtils.isFastClick()){
                    Intent intent=new Intent(RegisterCompanyActivity.this,WebActivity.class);
                    intent.putExtra("url","https://app.example/privacyPolicy.html");
                    startActivity(intent);
                }
            }
        });
    }

    private void SearchCompamy(CharSequence s) {
        // No spinner for this search. Replies arrive as the user types, and each successful
        // non-empty one replaces the list.
        HttpUtil.getExistCompany(s.toString(), new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("code") == 200) {
                        JSONArray array = object.getJSONArray("data");
                        // An empty result leaves the old entries in datas but drops the current
                        // selection through clearData.
                        if (array.length() > 0) {
                            datas.clear();
                            for (int i = 0; i < array.length(); i++) {
                                datas.add(array.getJSONObject(i));
                            }
                            adapter.setMyArrayAdapter(datas);
                        } else {
                            clearData();
                        }
                    } else {
                        // A non-200 reply shows the server's msg. Parse errors are only printed,
                        // so the list stays as it was.
                        Toast.makeText(RegisterCompanyActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(RegisterCompanyActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getAdamin(String phone) {
        // Without a wxId the check is skipped entirely: no request, no spinner and no change to
        // the code button.
        if (TextUtils.isEmpty(wxId)) return;
        HttpUtil.getAdaminByCorpId(phone, corpId, new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    // Accepted: text_error is hidden, the code button is restored and any running
                    // countdown is told to stop. Otherwise text_error is shown and the button
                    // keeps its state.
                    if (object.optInt("code") == 200) {
                        text_error.setVisibility(View.GONE);
                        text_getcode.setTextColor(Color.parseColor("#409EFF"));
                        text_getcode.setClickable(true);
                        text_getcode.setText("获取验证码");
                        counting = false;
                    } else {
                        text_error.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(RegisterCompanyActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }


    private void join() {
        // Checks run in order phone, code, applicant name; the first empty one shows a toast and
        // stops. The company text is not checked because a selection already supplied corpId.
        if (edit_phone.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (edit_code.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        if (edit_backups.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请输入申请人姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        // Sends applicant name, phone, code, the selected corpId and DensityUtils.getImei(this).
        HttpUtil.setJoinCompany(edit_backups.getText().toString().trim(), edit_phone.getText().toString(), edit_code.getText().toString().trim(), corpId, DensityUtils.getImei(this), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("code") == 200) {
                        // Inside a 200 reply, a nested data.code of 1004 opens the plain result
                        // screen. Any other value opens the examine screen with data.approId. A
                        // reply without a data object throws here and is only printed, so the
                        // screen stays open.
                        if (object.getJSONObject("data").optInt("code")==1004){
                            Intent intent = new Intent(RegisterCompanyActivity.this, RegisterResultActivity.class);
                            intent.putExtra("company", edit_company.getText().toString().trim());
                            startActivity(intent);
                            finish();
                        }else {
                            Intent intent=new Intent(RegisterCompanyActivity.this, RegisterResultExamineActivity.class);
                            intent.putExtra("company",edit_company.getText().toString().trim());
                            intent.putExtra("approvalId",object.getJSONObject("data").optString("approId"));
                            startActivity(intent);
                            finish();
                        }

                    } else {
                        Toast.makeText(RegisterCompanyActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(RegisterCompanyActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    private void register() {
        // Checks run in order company, phone, code, applicant name; the first empty one shows a
        // toast and stops.
        if (edit_company.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请输入企业名称", Toast.LENGTH_SHORT).show();
            return;
        }

        if (edit_phone.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (edit_code.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (edit_backups.getText().toString().trim().equals("")) {
            Toast.makeText(this, "请输入申请人姓名", Toast.LENGTH_SHORT).show();
            return;
        }


        // Sends the typed company name instead of an id, since this path runs only when no
        // suggestion is selected.
        HttpUtil.setRegisterCompany(edit_backups.getText().toString().trim(), edit_phone.getText().toString(), edit_code.getText().toString().trim(), edit_company.getText().toString().trim(), DensityUtils.getImei(this), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("code") == 200) {
                        // Success opens the result screen with the company name and closes this
                        // one, so Back does not return to the form.
                        Intent intent = new Intent(RegisterCompanyActivity.this, RegisterResultActivity.class);
                        intent.putExtra("company", edit_company.getText().toString().trim());
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(RegisterCompanyActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(RegisterCompanyActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    private void getPhoneCode(String phone) {
        HttpUtil.getLoginCode(phone, new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("code") == 200) {
                        // Must be set before the thread starts. An earlier phone edit or admin
                        // check may have left it false, and then the loop would return on its
                        // first check without ever relabeling the button.
                        counting = true;
                        Toast.makeText(RegisterCompanyActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                        // The countdown runs on a plain thread and touches views only through
                        // mHandler posts.
                        new Thread(new MyCountDownTimer()).start();
                    } else {
                        Toast.makeText(RegisterCompanyActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(RegisterCompanyActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    private void clearData() {
        // Undoes a selection: tip hidden, tip_line shown and both ids cleared, so submit goes back
        // to register() and the phone watcher enables the code button directly.
        tip.setVisibility(View.GONE);
        tip_line.setVisibility(View.VISIBLE);
        corpId = null;
        wxId=null;
    }

    public void clearFocus() {
        // Called on submit after hiding the keyboard, so no input field keeps the cursor while the
        // request runs.
        edit_company.clearFocus();
        edit_phone.clearFocus();
        edit_code.clearFocus();
        edit_backups.clearFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends a running countdown at its next tick.
        counting = false;
    }

    /**
     * Created during construction with the no-argument Handler, so it is bound to the looper of
     * the thread building the activity, the main thread. Posted label updates therefore run on the
     * UI thread.
     */
    private Handler mHandler = new Handler();

    // Counts down the resend delay of the verification code; stops early once counting is
    // cleared
    private class MyCountDownTimer implements Runnable {
        @Override
        public void run() {
            // Ticks from 59 down to 1: the first post shows "59秒后重试" and the last shows "1秒后重试",
            // each about a second apart. About 59 seconds after start, the reset below is posted.
            for (int i = 59; i > 0; i--) {
                // On an early return the final reset below is not posted. The code that cleared
                // counting has already re-enabled the button.
                if (!counting) return;
                final int timer = i;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each tick also keeps the button unclickable, in case other code
                        // re-enabled it between ticks.
                        text_getcode.setClickable(false);
                        text_getcode.setText(timer + "秒后重试");
                        text_getcode.setTextColor(Color.parseColor("#888888"));
                    }
                });

                try {
                    // An interrupt cuts the current wait short; the stack trace is printed and the
                    // loop goes on to the next tick.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Runs only after a full countdown. The label becomes "重新获取" rather than the initial
            // "获取验证码".
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    text_getcode.setClickable(true);
                    text_getcode.setText("重新获取");
                    text_getcode.setTextColor(Color.parseColor("#409EFF"));
                }
            });


        }
    }

    /**
     * Colors characters from start up to end, excluding end. For "Acme Tech" with start 5 and end
     * 9, "Tech" is colored. EXCLUSIVE_EXCLUSIVE means text inserted at either edge would not take
     * the color.
     */
    public static SpannableString setTextColor(String text, int start, int end, int color) {
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

}
