/*
 * Shows a short message dialog near the bottom of the screen that closes itself about three
 * seconds after the object is created. A background thread started in initView sleeps through the
 * delay and then posts the dismiss to the Handler, and getDialog sizes and places the window each
 * time it is called.
 */
package com.hk.zalrovel.face.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.util.DensityUtils;

import java.util.Objects;

public class RecognizeFailDialog {

    private TextView content;
    private Context context;
    private Dialog dialog;
    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that constructs this
     * object, which must therefore have one, such as the main thread.
     */
    private Handler mHandler = new Handler();

    public RecognizeFailDialog(Context context) {
        this.context = context;
        initView();
    }

    public Dialog getDialog() {
        WindowManager.LayoutParams params = Objects.requireNonNull(dialog.getWindow()).getAttributes();
        //参数设置
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
        // With BOTTOM gravity the y offset lifts the window up from the bottom edge, here by 72 dp
        // converted to pixels.
        params.y = DensityUtils.dip2px(context, 72);
        dialog.getWindow().setAttributes(params);
        return dialog;
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_recognize_fail_dialog, null);
        content = view.findViewById(R.id.content);
        dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setCanceledOnTouchOutside(true);


        // The countdown starts at construction, not when the dialog is shown, so showing it late
        // shortens how long it stays visible.
        Thread thread = new Thread(new MyCountDownTimer());//创建一个线程
        thread.start();//启动线程

        dialog.setContentView(view);
    }

    public void setContent(String text) {
        content.setText(text);
    }

    private class MyCountDownTimer implements Runnable {
        @Override
        public void run() {
            int i = 3;
            while (i > 0) {//等待三秒
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt is only printed; the loop still decrements, so the wait can end
                    // early but dismiss is still posted.
                    e.printStackTrace();
                }
                i--;
            }
            mHandler.post(new Runnable() {//回到主线程关闭对话框
                @Override
                public void run() {
                    if (dialog != null)
                        dialog.dismiss();
                }
            });
        }
    }

}
