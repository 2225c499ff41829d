/*
 * Phone-number and one-time-code login screen. Typing an 11-character number triggers initData,
 * which asks the server whether the code button should be usable. Tapping that button runs
 * getPhoneCode, which requests a code and starts a background countdown that keeps the button
 * disabled. Tapping login runs submit, which sends the number, the code and the device identifier;
 * on success it stores the returned token and then either opens FaceInfoActivity or returns result
 * 10, depending on the caller's "type" extra. All three requests share one HUD, shown in onBefore
 * and hidden in onAfter, and each shows the server's "msg" in a dialog when the reply's "code" is
 * not 200.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.view.dialog.SingleDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.pili.uiarch.utils.SharedPrefrenceUtil;
import com.pili.uiarch.widget.AlphaButton;
import com.pili.uiarch.widget.AlphaTextView;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class PhoneLoginActivity extends BaseActivity {
  private AppCompatEditText edit_code;
  private ImageView btn_back;
  private AppCompatEditText edit_phone;
  private TextView titleView;
  private AlphaButton btn_login;
  /**
   * One spinner is reused by every request and is created in initView, so it is null until
   * onCreate has run.
   */
  private KProgressHUD hud;

  /**
   * It is created during construction on the main thread and so binds to the main looper; the
   * countdown thread posts its label changes through it because views may only be changed on that
   * thread.
   */
  private Handler mHandler = new Handler();
  private AlphaTextView text_getcode;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_phone_login);
    initView();
  }

  private void initView() {
    btn_back = findViewById(R.id.btn_back);
    titleView = findViewById(R.id.titleView);
    edit_phone = findViewById(R.id.edit_phone);
    edit_code = findViewById(R.id.edit_code);
    text_getcode = findViewById(R.id.text_getcode);
    btn_login = findViewById(R.id.btn_login);
    titleView.setText("人脸信息");
    hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
    hud.setDimAmount(0.5f);
    btn_back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });
    text_getcode.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Only blank input is rejected here, so any non-blank number of any length goes to
        // getPhoneCode.
        if (edit_phone.getText().toString().trim().equals("")) {
          Toast.makeText(PhoneLoginActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
        } else {
          getPhoneCode(edit_phone.getText().toString().trim());
        }
      }
    });
    btn_login.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Hides the soft keyboard using the decor view's window token before the request starts.
        InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().peekDecorView().getWindowToken(),
            0);
        edit_phone.clearFocus();
        edit_code.clearFocus();
        submit();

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
        // The trim test rejects only all-blank text, while the length test counts untrimmed
        // characters, so padded text of exactly 11 characters also passes and reaches initData
        // untrimmed. It fires again on each edit that leaves the length at 11, such as replacing
        // one digit.
        if (!s.toString().trim().equals("") && s.toString().length() == 11) {
          initData(s.toString());
        }
      }
    });

  }

  private void submit() {
    if (edit_phone.getText().toString().trim().equals("")) {
      Toast.makeText(PhoneLoginActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
      return;
    }
    if (edit_code.getText().toString().trim().equals("")) {
      Toast.makeText(PhoneLoginActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
      return;
    }

    HttpUtil.getAdminByPhone(DensityUtils.getImei(this), edit_phone.getText().toString().trim(),
        edit_code.getText().toString().trim(), new StringCallback() {
          @Override
          public void onBefore(BaseRequest request) {
            hud.show();
          }

          @Override
          public void onSuccess(String s, Call call, Response response) {
            try {
              JSONObject jsonObject = new JSONObject(s);
              // optInt returns 0 when "code" is missing, so such a reply takes the dialog branch.
              if (jsonObject.optInt("code") == 200) {
                // Type 1 saves the token, looks up uid by mobile number, opens FaceInfoActivity
                // and finishes this screen. A type other than 1 or 2, including a missing extra
                // (default 0), saves nothing and leaves the screen open.
                if (getIntent().getIntExtra("type", 0) == 1) {
                  SharedPrefrenceUtil.putString(PhoneLoginActivity.this, "token",
                      jsonObject.optString("data"));
                  SQLiteDatabase db = MyHelper.getReadableDatabase();
                  Cursor cursor =
                      db.rawQuery("select * from user where mobile = ?",
                          new String[] {edit_phone.getText().toString().trim()});
                  // uid is written only when a matching row exists, so without one any uid stored
                  // earlier is kept; the cursor and database are closed either way before
                  // navigating.
                  if (cursor.moveToFirst()) {
                    SharedPrefrenceUtil.putInt(PhoneLoginActivity.this, "uid",
                        cursor.getInt(cursor.getColumnIndex("uid")));
                  }
                  cursor.close();
                  db.close();
                  Intent intent = new Intent(PhoneLoginActivity.this, FaceInfoActivity.class);
                  startActivity(intent);
                  finish();
                } else if (getIntent().getIntExtra("type", 0) == 2) {
                  SharedPrefrenceUtil.putString(PhoneLoginActivity.this, "token",
                      jsonObject.optString("data"));
                  // Type 2 returns result code 10 without a data Intent, and only the token is
                  // persisted.
                  setResult(10);
                  finish();
                }
              } else {
                SingleDialog singleDialog = new SingleDialog(PhoneLoginActivity.this);
                singleDialog.setContent(jsonObject.optString("msg"));
                singleDialog.setButtonText("确定");
                singleDialog.getDialog().show();
              }
            } catch (Exception e) {
              // A reply that is not valid JSON is only logged, and onAfter still hides the HUD.
              e.printStackTrace();
            }
          }

          @Override
          public void onError(Call call, Response response, Exception e) {
            Toast.makeText(PhoneLoginActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
          }

          @Override
          public void onAfter(String s, Exception e) {
            // This runs after both success and error, so the shared HUD is hidden however the
            // request ends.
            hud.dismiss();
          }
        });
  }

  @Override
  void afterRequestPermission(int requestCode, boolean isAllGranted) {

  }

  /**
   * Each 200 reply starts a new MyCountDownTimer thread, so a second successful request during a
   * countdown leaves two threads writing the label.
   */
  private void getPhoneCode(String phone) {
    HttpUtil.getLoginCode(phone, new StringCallback() {
      @Override
      public void onBefore(BaseRequest request) {
        hud.show();
      }

      @Override
      public void onSuccess(String s, Call call, Response response) {
        try {
          JSONObject jsonObject = new JSONObject(s);
          if (jsonObject.optInt("code") == 200) {
            Toast.makeText(PhoneLoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
            new Thread(new MyCountDownTimer()).start();
          } else {
            SingleDialog singleDialog = new SingleDialog(PhoneLoginActivity.this);
            singleDialog.setContent(jsonObject.optString("msg"));
            singleDialog.setButtonText("确定");
            singleDialog.getDialog().show();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onError(Call call, Response response, Exception e) {
        Toast.makeText(PhoneLoginActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onAfter(String s, Exception e) {
        hud.dismiss();
      }
    });
  }

  /**
   * Checks the number with the device identifier and sets the code button's state. A 200 reply
   * makes it clickable in the active color; any other code shows the message and greys it out. A
   * network error shows only a toast and leaves the button unchanged.
   */
  private void initData(final String phone) {
    HttpUtil.getAdamin(phone, DensityUtils.getImei(this), new StringCallback() {
      @Override
      public void onBefore(BaseRequest request) {
        hud.show();
      }

      @Override
      public void onSuccess(String s, Call call, Response response) {

        try {
          JSONObject jsonObject = new JSONObject(s);
          if (jsonObject.optInt("code") == 200) {
            text_getcode.setTextColor(Color.parseColor("#409EFF"));
            text_getcode.setClickable(true);
          } else {
            SingleDialog singleDialog = new SingleDialog(PhoneLoginActivity.this);
            singleDialog.setContent(jsonObject.optString("msg"));
            singleDialog.setButtonText("确定");
            singleDialog.getDialog().show();
            text_getcode.setTextColor(Color.parseColor("#888888"));
            text_getcode.setClickable(false);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onError(Call call, Response response, Exception e) {
        Toast.makeText(PhoneLoginActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onAfter(String s, Exception e) {
        hud.dismiss();
      }
    });
  }

  /**
   * Runs on its own thread and never changes views directly; every UI change goes through
   * mHandler.
   */
  private class MyCountDownTimer implements Runnable {

    @Override
    public void run() {
      // The label shows 59 down to 1, one second apart, so the button is blocked for about 59
      // seconds. A screen that has been left ends it.
      for(int i =59 ;i >0 ; i--){
        // Checked once per tick, so after the activity is destroyed the loop stops within about a
        // second and the final reset is never posted.
        if (isDestroyed()) return;
        // i is copied into a final local because the anonymous Runnable can only capture
        // effectively final values.
        final int timer = i;

        mHandler.post(new Runnable() {
          @Override
          public void run() {
            // Clickable is cleared on every tick, not just the first, so if initData re-enables
            // the button mid-countdown the change lasts only until the next tick.
            text_getcode.setClickable(false);
            text_getcode.setText(timer+"秒后重试");
            text_getcode.setTextColor(Color.parseColor("#888888"));
          }
        });

        try {
          // An interrupt is logged and the loop carries on, so that one tick is shortened and the
          // countdown does not end.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      // Reached after the tick that shows 1 and its sleep; restores the clickable state and the
      // active color with a retry label.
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
}
