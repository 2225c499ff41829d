/*
 * Screen that offers two registration routes: btn_wx opens RegisterWXActivity and btn_company
 * opens RegisterCompanyActivity, each finishing this screen so that back does not return here.
 * Either click acts only when DensityUtils.isFastClick returns true, while btn_back behaves like
 * the system back key. All broker, database and network setup comes from BaseActivity's onCreate.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.util.DensityUtils;

public class ChoiseRegisterAcitivty extends BaseActivity {

    private ImageView btn_back;
    private LinearLayout btn_wx;
    private LinearLayout btn_company;
    private TextView titleView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choise);
        initView();
    }

    private void initView() {
        titleView = findViewById(R.id.titleView);
        btn_back = findViewById(R.id.btn_back);
        btn_wx = findViewById(R.id.btn_wx);
        btn_company = findViewById(R.id.btn_company);
        titleView.setText("登录");


        btn_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DensityUtils.isFastClick()) {
                    Intent intent = new Intent(ChoiseRegisterAcitivty.this, RegisterWXActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        btn_company.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DensityUtils.isFastClick()) {
                    Intent intent = new Intent(ChoiseRegisterAcitivty.this, RegisterCompanyActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    /**
     * Required by BaseActivity; this screen requests no permissions, so there is nothing to
     * handle.
     */
    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {

    }
}
