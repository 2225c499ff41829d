/*
 * Presents a payment prompt that requires the user to tick an agreement check box before the pay
 * action goes through. Tapping the agreement text opens the agreement page in WebActivity, the
 * close icon dismisses without any callback, and the pay button calls the registered listener and
 * then closes. The caller shows the Dialog from getDialog.
 */
package com.hk.zalrovel.face.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.view.activity.WebActivity;
import com.pili.uiarch.widget.AlphaButton;
import com.pili.uiarch.widget.AlphaTextView;

public class PayDialog {
    private Context context;
    private Dialog dialog;
    private ImageView close;
    private AlphaButton pay_btn;
    private AlphaTextView pay_privacy;
    private CheckBox check;
    private OnPayClickListener onPayClickListener;

    public PayDialog(Context context) {
        this.context = context;
        initView();
    }

    public interface OnPayClickListener {
        void onPay();
    }

    public Dialog getDialog() {
        return dialog;
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_pay_dialog, null);
        close = view.findViewById(R.id.close);
        check = view.findViewById(R.id.check);
        pay_privacy = view.findViewById(R.id.pay_privacy);
        pay_btn = view.findViewById(R.id.pay_btn);
        dialog = new Dialog(context, R.style.DialogStyle);
        // Outside taps are ignored, but setCancelable is left at its default, so the back key can
        // still close the dialog without notifying the listener.
        dialog.setCanceledOnTouchOutside(false);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        pay_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page address travels as the "url" extra, and this dialog stays open behind
                // the started activity.
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("url", "https://service.example/service-agreement.html");
                context.startActivity(intent);
            }
        });
        pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An unchecked box shows a short toast and returns early, keeping the dialog open
                // and skipping the listener.
                if (!check.isChecked()) {
                    Toast.makeText(context, "请先同意《服务协议》", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (onPayClickListener != null) {
                    onPayClickListener.onPay();
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
    }

    public void setOnPayClickListener(OnPayClickListener onPayClickListener) {
        this.onPayClickListener = onPayClickListener;
    }


}
