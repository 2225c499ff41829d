/*
 * Shows a bottom sheet with save and cancel actions that spans the full screen width. The
 * constructor casts the context to Activity, so it must be given an Activity. Tapping save
 * dismisses and then calls onSave on the listener if one is set. Cancel or an outside touch only
 * dismisses.
 */
package com.hk.zalrovel.face.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.hk.zalrovel.face.R;
import com.pili.uiarch.widget.AlphaTextView;

public class SaveImageDialog {

    private Context context;
    private Activity activity;

    private Dialog dialog;

    private AlphaTextView save;
    private AlphaTextView cancel;

    public SaveImageDialog(Context context) {
        this.context = context;
        // Throws ClassCastException for a Context that is not an Activity; the activity is used
        // only to read the display width.
        activity = (Activity) context;
        initView();
    }

    public Dialog getDialog(){
        return dialog;
    }

    private void initView(){
        View view = LayoutInflater.from(context).inflate(R.layout.view_save_dialog, null);
        save = view.findViewById(R.id.save);
        cancel = view.findViewById(R.id.cancel);
        dialog = new Dialog(context, R.style.AnimationBottomDialogStyle);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);//设置对话框位置
        // Must come after setContentView: the view was inflated without a parent and only gets
        // layout params when the dialog attaches it.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Forces the sheet to the full display width in pixels.
        layoutParams.width = activity.getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(layoutParams);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first, so onSave runs with the sheet already closing.
                dialog.dismiss();
                if(onDialogClickListener != null){
                    onDialogClickListener.onSave();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    private OnDialogClickListener onDialogClickListener;

    public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }

    public interface OnDialogClickListener{
        void onSave();
    }
}
