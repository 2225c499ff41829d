/*
 * Shows a policy consent dialog whose agree, decline and privacy-link actions are each forwarded
 * to one listener with three callbacks. Agree and decline close the dialog and then notify the
 * listener, while the privacy link only notifies and leaves the dialog up. Since neither outside
 * taps nor the back key can cancel it, the user has to pick one of the two buttons.
 */
package com.hk.zalrovel.face.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.hk.zalrovel.face.R;
import com.pili.uiarch.widget.AlphaButton;
import com.pili.uiarch.widget.AlphaTextView;

public class PolicyDialog {

    private Context context;
    private Dialog dialog;
    private OnDialogClickListener onDialogClickListener;

    private AlphaButton submit, cancel;
    private AlphaTextView privacy;

    public PolicyDialog(Context context) {
        this.context = context;
        initView();
    }


    public interface OnDialogClickListener {
        void onSubmit();

        void onCancel();

        void onTextPrivacy();
    }

    public Dialog getDialog() {
        return dialog;
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_policy_dialog, null);
        submit = view.findViewById(R.id.submit);
        cancel = view.findViewById(R.id.cancel);
        privacy = view.findViewById(R.id.privacy);
        dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss runs before the callback, the reverse of DuadDialog's submit; with no
                // listener set, either button just closes the dialog and the choice is not
                // reported.
                dialog.dismiss();
                if (onDialogClickListener != null) {
                    onDialogClickListener.onSubmit();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (onDialogClickListener != null) {
                    onDialogClickListener.onCancel();
                }
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No dismiss here, so whatever the listener does, the dialog remains showing and
                // the user must still agree or decline.
                if (onDialogClickListener != null) {
                    onDialogClickListener.onTextPrivacy();
                }
            }
        });

        dialog.setContentView(view);
    }


    public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }


}
