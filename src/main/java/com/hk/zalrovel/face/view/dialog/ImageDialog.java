/*
 * Displays a bitmap in a closable dialog, with a watermark text drawn on a separate back view. The
 * constructor builds the views, setImage fills them, and the caller shows the Dialog from
 * getDialog; the close button or an outside tap dismisses it.
 */
package com.hk.zalrovel.face.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.util.WaterMarkTextUtil;

public class ImageDialog {

    private ImageView photo,close,back;
    private Context context;
    private Dialog dialog;

    public ImageDialog(Context context) {
        this.context = context;
        initView();
    }

    public Dialog getDialog(){
        return dialog;
    }

    private void initView(){
        View view = LayoutInflater.from(context).inflate(R.layout.view_image_dialog,null);
        close = view.findViewById(R.id.close);
        photo = view.findViewById(R.id.photo);
        back = view.findViewById(R.id.back);
        dialog = new Dialog(context,R.style.DialogStyle);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The watermark text is name and phone joined with no separator, so "12" and "34" give
     * "1234". It is drawn on the back view.
     */
    public void setImage(Bitmap bitmap,String name,String phone){
        // The bitmap is set as the view background rather than its image content, so it is
        // stretched to the view's bounds instead of following an ImageView scale type.
        photo.setBackground(new BitmapDrawable(context.getResources(),bitmap));
        new WaterMarkTextUtil().setWaterMarkTextBg(back,context,name+phone);

    }



}
