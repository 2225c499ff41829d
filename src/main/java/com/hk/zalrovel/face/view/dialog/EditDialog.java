/*
 * Shows a one-field text input dialog with a title, a hint, a validation tip and submit and cancel
 * buttons. The caller prefills it with setEdit and setEditHint, registers a listener, and shows
 * the Dialog from getDialog. Submit checks the field and either marks it invalid and stays open,
 * or hands the text to the listener and closes.
 */
package com.hk.zalrovel.face.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.hk.zalrovel.face.R;
import com.pili.uiarch.widget.AlphaButton;

public class EditDialog {

    private AppCompatEditText edit_name;
    private TextView title,tip;
    private AlphaButton submit,cancel;
    private Context context;
    private Dialog dialog;
    private OnDialogClickListener onDialogClickListener;

    public EditDialog(Context context) {
        this.context = context;
        initView();
    }


    public interface OnDialogClickListener{
        void onSubmit(String name);
    }

    public Dialog getDialog(){
        return dialog;
    }

    private void initView(){
        View view = LayoutInflater.from(context).inflate(R.layout.view_change_name_dialog,null);
        edit_name = view.findViewById(R.id.edit_name);
        cancel = view.findViewById(R.id.cancel);
        submit = view.findViewById(R.id.submit);
        title = view.findViewById(R.id.title);
        tip = view.findViewById(R.id.tip);
        dialog = new Dialog(context,R.style.DialogStyle);
        // Outside taps and the back key cancel the dialog without calling the listener, the same
        // as the cancel button.
        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(view);


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a zero-length field is refused; a single space has length 1, passes, and
                // reaches the listener as " ".
                if (edit_name.getText().toString().length()==0){
                    // On empty input the field gets the error background and the tip shows, and
                    // the dialog stays open so the user can retry.
                    edit_name.setBackgroundResource(R.drawable.bg_edit2);
                    tip.setVisibility(View.VISIBLE);
                }else{
                    // Resetting the background and tip here undoes the error state left by an
                    // earlier empty attempt on the same views.
                    edit_name.setBackgroundResource(R.drawable.bg_edit);
                    tip.setVisibility(View.GONE);
                    if(onDialogClickListener!=null)
                        onDialogClickListener.onSubmit(edit_name.getText().toString());
                    dialog.dismiss();
                }

            }
        });
    }

    public void setEdit(String text){
        edit_name.setText(text);
    }

    public void setEditHint(String text){
        edit_name.setHint(text);
    }

    public void setTitle(String text){
        title.setText(text);
    }

    public void setTip(String text){
        tip.setText(text);
    }

    public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener){
        this.onDialogClickListener =onDialogClickListener;
    }


}
