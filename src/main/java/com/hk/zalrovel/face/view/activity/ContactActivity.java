/*
 * Shows a contact screen whose QR image can be saved: a long press on the container opens a
 * SaveImageDialog, and choosing save passes the QR view's background bitmap to
 * DensityUtils.saveImage. The last dialog built is kept so it can be dismissed when the
 * configuration changes.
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

/**
 * 联系我们
 */
public class ContactActivity extends BaseActivity {
    private TextView titleView;
    private ImageView btn_back, img_qr;
    private LinearLayout layout;
    /**
     * Holds the most recent save dialog so onConfigurationChanged can close it; null until the
     * first long press.
     */
    private Dialog dialog;

    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        initView();
    }

    private void initView() {
        titleView = findViewById(R.id.titleView);
        btn_back = findViewById(R.id.btn_back);
        layout = findViewById(R.id.layout);
        img_qr = findViewById(R.id.img_qr);

        titleView.setText("联系我们");

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A fresh dialog is built on each long press and replaces the stored reference.
                dialog = initDialog();
                dialog.show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    /**
     * 保存二维码图片
     */
    private Dialog initDialog() {
        SaveImageDialog mDialog = new SaveImageDialog(ContactActivity.this);
        mDialog.setOnDialogClickListener(new SaveImageDialog.OnDialogClickListener() {
            @Override
            public void onSave() {
                // Reads the bitmap from the view's background, not its image source, so the QR
                // must be set as a bitmap background for this cast to work.
                Bitmap bitmap = ((BitmapDrawable) img_qr.getBackground()).getBitmap();
                DensityUtils.saveImage(ContactActivity.this, bitmap);
            }
        });
        return mDialog.getDialog();
    }

    /**
     * 当横竖屏切换时dialog消失
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The null check covers a configuration change before any long press has built a dialog.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
