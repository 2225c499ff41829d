package com.hk.zalrovel.face.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.hk.zalrovel.face.R;

/**
 * Short notice without buttons. The caller shows it through getDialog() and closes it itself (an
 * outside touch closes it too).
 */
public class ToastDialog {

    private TextView content;
    private Context context;
    private Dialog dialog;

    public ToastDialog(Context context) {
        this.context = context;
        initView();
    }

    public Dialog getDialog() {
        return dialog;
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_toast, null);
        content = view.findViewById(R.id.content);
        dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
    }

    public void setContent(String text) {
        content.setText(text);
    }
}
