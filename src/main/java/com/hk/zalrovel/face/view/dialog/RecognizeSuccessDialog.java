/*
 * Shows a success message dialog that dismisses itself about two seconds after construction. A
 * thread started in initView sleeps twice for one second, then posts dismiss to a handler on the
 * constructing thread's Looper. Outside touches are ignored but the back key still closes it. The
 * timer has no stop signal, so dismiss is posted even if the dialog was already closed.
 */
package com.hk.zalrovel.face.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.hk.zalrovel.face.R;

public class RecognizeSuccessDialog {

    private Context context;

    private Handler mHandler = new Handler();

    private Dialog dialog;

    private TextView content;

    public RecognizeSuccessDialog(Context context) {
        this.context = context;
        initView();
    }

    public Dialog getDialog(){
        return dialog;
    }

    private void initView(){
        View view = LayoutInflater.from(context).inflate(R.layout.view_recognize_success_dialog, null);
        content = view.findViewById(R.id.content);
        dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setCanceledOnTouchOutside(false);
        // Timing runs from construction, so showing the dialog late leaves it on screen for less
        // than two seconds.
        new Thread(new MyCountDownTimer()).start();
        dialog.setContentView(view);
    }

    public void setContent(String text){
        content.setVisibility(View.VISIBLE);
        content.setText(text);
    }

    private class MyCountDownTimer implements Runnable{

        @Override
        public void run() {
            // Two iterations of one second give the roughly two-second display time.
            for(int i = 2; i > 0; i--) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Dismiss has to run on the handler's thread, not on this background thread.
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
