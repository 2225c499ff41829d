/*
 * Shows a QR image whose bitmap the user can save by long-pressing the layout. The long press
 * builds a SaveImageDialog, whose save action reads img_qr's background bitmap and passes it to
 * DensityUtils.saveImage. The latest dialog is kept in a field so a configuration change can
 * dismiss it.
 */
package com.hk.zalrovel.face.view.activity;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.view.dialog.SaveImageDialog;

public class AccountActivity extends BaseActivity {

    private TextView titleView;
    private ImageView btn_back, img_qr;
    private LinearLayout layout;
    private Dialog dialog;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        initView();
    }

    private void initView() {
        titleView = findViewById(R.id.titleView);
        btn_back = findViewById(R.id.btn_back);
        layout = findViewById(R.id.layout);
        img_qr = findViewById(R.id.img_qr);

        titleView.setText("关注公众号");

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Each long press builds a new dialog and replaces the field, so only the latest
                // one is dismissed on configuration change.
                dialog = initDialog();
                dialog.show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    private Dialog initDialog() {
        SaveImageDialog saveImageDialog = new SaveImageDialog(this);
        saveImageDialog.setOnDialogClickListener(new SaveImageDialog.OnDialogClickListener() {
            @Override
            public void onSave() {

                // The cast expects the image's background to be a BitmapDrawable; any other
                // drawable type throws ClassCastException.
                Bitmap bitmap = ((BitmapDrawable) img_qr.getBackground()).getBitmap();
                DensityUtils.saveImage(AccountActivity.this, bitmap);
            }
        });
        return saveImageDialog.getDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 对话框只在长按后创建
        if (dialog != null) {
            // Android calls onConfigurationChanged only for changes this activity declares it
            // handles itself.
            dialog.dismiss();
        }
    }

    /**
     * Required by BaseActivity; nothing happens here after a permission request.
     */
    @Override
    void afterRequestPermission(int requestCode, boolean isPermissionRequestSuccess) {

    }
}
