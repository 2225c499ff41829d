/*
 * Builds a two-button confirmation dialog from an inflated layout, with a title, a body text and
 * submit and cancel buttons. The constructor inflates and wires everything, so the setters may be
 * called right after construction, and the caller shows the Dialog returned by getDialog. Only the
 * submit button reports back, through the single listener; cancel closes without notifying anyone.
 */
package com.hk.zalrovel.face.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.hk.zalrovel.face.R;
import com.pili.uiarch.widget.AlphaButton;

public class DuadDialog {

    private TextView title,content;
    private Context context;
    private Dialog dialog;
    private OnDialogClickListener onDialogClickListener;

    private AlphaButton submit,cancel;

    public DuadDialog(Context context) {
        this.context = context;
        initView();
    }


    public interface OnDialogClickListener{
        void onSubmit();
    }

    public Dialog getDialog(){
        return dialog;
    }

    private void initView(){
        View view = LayoutInflater.from(context).inflate(R.layout.view_duad_dialog,null);
        submit = view.findViewById(R.id.submit);
        cancel = view.findViewById(R.id.cancel);
        content = view.findViewById(R.id.content);
        title = view.findViewById(R.id.title);
        dialog = new Dialog(context,R.style.DialogStyle);
        // Outside taps and the back key are both disabled, so the dialog closes only through its
        // two buttons or from code that holds getDialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss, so it sees the dialog still showing; with no
                // listener set, submit just closes it.
                if(onDialogClickListener!=null){
                    onDialogClickListener.onSubmit();
                }
                dialog.dismiss();

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
    }

    public void setTitle(String title){
        // Null counts as empty here, so setTitle(null) or setTitle("") removes the title row from
        // the layout instead of leaving a blank line.
        if(TextUtils.isEmpty(title)){
            this.title.setVisibility(View.GONE);
        }else{
            this.title.setText(title);
            this.title.setVisibility(View.VISIBLE);
        }

    }

    public void setContent(String content){
        this.content.setText(content);
    }

    public void setButtonText(String text){
        submit.setText(text);
    }

    public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener){
        this.onDialogClickListener =onDialogClickListener;
    }


}
