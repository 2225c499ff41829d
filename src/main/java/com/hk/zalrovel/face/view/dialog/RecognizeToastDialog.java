/*
 * Shows a self-closing dialog with a time, a name and an avatar, dismissed about three seconds
 * after construction. A thread started in initView sleeps three times for one second, then posts
 * dismiss through a handler on the constructing thread's Looper. Text and avatar setters may be
 * called any time before that. The back key can still close it early.
 */
package com.hk.zalrovel.face.view.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hk.zalrovel.face.R;
import com.pili.uiarch.widget.UIRadiusImageView;

@SuppressLint({"SetTextI18n", "UseCompatLoadingForDrawables"})
public class RecognizeToastDialog {

    private Context context;

    private Handler mHandler = new Handler();

    private Dialog dialog;

    private TextView time;
    private TextView name;
    private UIRadiusImageView avatar;

    public RecognizeToastDialog(Context context) {
        this.context = context;
        initView();
    }

    public Dialog getDialog(){
        return dialog;
    }

    private void initView(){
        View view = LayoutInflater.from(context).inflate(R.layout.view_recognize_schedule_success_dialog, null);
        time = view.findViewById(R.id.time);
        name = view.findViewById(R.id.name);
        avatar = view.findViewById(R.id.avatar);
        dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setCanceledOnTouchOutside(false);
        // The three seconds count from construction, not from show().
        new Thread(new MyCountDownTimer()).start();
        dialog.setContentView(view);
    }

    public void setAvatar(String url,String name){
        // There is no empty-url branch here. Any url not starting with "http", including an empty
        // one, goes through the fixed image endpoint, and the name argument is not read.
        if (url.startsWith("http")) {
            Glide.with(context).load(url).into(avatar);
        } else {
            Glide.with(context).load("https://img.example/tencent/faceCheckin/img?imgUrl=http:" + url).into(avatar);
        }
    }

    public void setTime(String time){
        this.time.setText(time);
    }

    public void setName(String name){
        this.name.setText(name);
    }

    private class MyCountDownTimer implements Runnable{

        @Override
        public void run() {
            // Three one-second sleeps set the roughly three-second lifetime.
            for(int i = 3; i > 0; i--) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
