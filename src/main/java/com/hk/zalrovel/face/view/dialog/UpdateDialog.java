/*
 * Builds the update dialog once from the dialog_update layout, with a version, content and two
 * buttons. Callers fill the text with setVersion and setContent, set a listener, then show
 * getDialog(). Neither an outside touch nor the back key closes it, so one of the buttons must be
 * pressed.
 */
package com.hk.zalrovel.face.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.hk.zalrovel.face.R;

/**
 * New-version dialog: the version, what it brings, and 立即更新 / 暂不更新. Update closes the dialog
 * and hands over to the listener, which downloads and installs the APK; later only closes it.
 */
public class UpdateDialog {

    private TextView version, content, submit, cancel;
    private Context context;
    private Dialog dialog;
    private OnDialogClickListener onDialogClickListener;

    public UpdateDialog(Context context) {
        this.context = context;
        initView();
    }

    public interface OnDialogClickListener {
        void onUpdate();
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Called only from the constructor, so all four view fields are set before any setter runs.
     * The ids must exist in dialog_update.
     */
    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
        version = view.findViewById(R.id.version);
        content = view.findViewById(R.id.content);
        submit = view.findViewById(R.id.submit);
        cancel = view.findViewById(R.id.cancel);
        dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (onDialogClickListener != null) {
                    onDialogClickListener.onUpdate();
                }
            }
        });
        // Cancel dismisses without calling the listener, so the listener only hears of a chosen
        // update. With setCancelable(false), this button is the only way to close the dialog
        // without updating.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
    }

    public void setVersion(String version) {
        this.version.setText(version);
    }

    public void setContent(String content) {
        this.content.setText(content);
    }

    public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }
}
