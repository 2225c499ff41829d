/*
 * Shows the result of a face registration: the saved face image, the person's name and a role
 * label taken from the first match. The dialog is built in the constructor and filled later by
 * initData. It has no timer or buttons, and outside touches do not close it.
 */
package com.hk.zalrovel.face.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.faceserver.CompareResult;
import com.hk.zalrovel.face.faceserver.FaceServer;

import java.io.File;
import java.util.List;

public class RegisterSuccessDialog {

    private Context context;

    private Dialog dialog;

    private ImageView img_user;
    private TextView title;
    private TextView name;
    private TextView person;

    public RegisterSuccessDialog(Context context) {
        this.context = context;
        initView();
    }

    public Dialog getDialog(){
        return dialog;
    }

    private void initView(){
        View view = LayoutInflater.from(context).inflate(R.layout.view_register_success_dialog, null);
        img_user = view.findViewById(R.id.img_user);
        title = view.findViewById(R.id.title);
        name = view.findViewById(R.id.name);
        person = view.findViewById(R.id.person);
        dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
    }

    /**
     * Reads only the first CompareResult; an empty list leaves every view unchanged. The image is
     * loaded from ROOT_PATH/SAVE_IMG_DIR/<fileName>.jpg. Glide's memory and disk caches are
     * skipped so that a file rewritten under the same name is shown fresh.
     */
    public void initData(List<CompareResult> list) {
        if (list.size() != 0) {
            File file = new File(FaceServer.ROOT_PATH + File.separator + FaceServer.SAVE_IMG_DIR + File.separator + list.get(0).getFileName() + ".jpg");
            Glide.with(context).load(file).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(img_user);
            name.setText(list.get(0).getName());
            // Type 1 labels the person as a student and type 2 as a teacher. Any other type leaves
            // the label as the layout set it.
            if (list.get(0).getType() == 1) {
                person.setText("学生");
            } else if (list.get(0).getType() == 2) {
                person.setText("老师");
            }
        }
    }
}
