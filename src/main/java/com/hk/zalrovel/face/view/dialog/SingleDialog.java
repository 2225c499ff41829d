/*
 * Builds a one-button message dialog once, in the constructor, from the dialog_single layout.
 * Setters then change its text and listener, and the caller shows the Dialog it gets from
 * getDialog().
 */
package com.hk.zalrovel.face.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.hk.zalrovel.face.R;

/**
 * Message dialog with one button. Callers show it through getDialog(). Outside touches and the
 * back key are disabled, so the button, which closes it and then notifies the listener, is the
 * only way out.
 */
public class SingleDialog {

    private TextView content, submit;
    private Context context;
    private Dialog dialog;
    private OnDialogClickListener onDialogClickListener;

    public SingleDialog(Context context) {
        this.context = context;
        initView();
    }

    public interface OnDialogClickListener {
        void onSubmit();
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Runs only from the constructor, so content and submit are set before any setter is called.
     * The layout must hold views with ids content and submit, or the later setText calls fail on
     * null.
     */
    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_single, null);
        content = view.findViewById(R.id.content);
        submit = view.findViewById(R.id.submit);
        dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before notifying means the listener can open another dialog or leave
                // the screen without this one still showing. The listener is read at click time,
                // so setting it after construction still takes effect.
                dialog.dismiss();
                if (onDialogClickListener != null) {
                    onDialogClickListener.onSubmit();
                }
            }
        });
        dialog.setContentView(view);
    }

    public void setContent(String content) {
        this.content.setText(content);
    }

    public void setButtonText(String text) {
        submit.setText(text);
    }

    public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }
}
