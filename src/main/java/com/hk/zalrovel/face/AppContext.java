package com.hk.zalrovel.face;

import android.app.Application;

import com.hk.zalrovel.face.util.HttpUtil;

/**
 * The application. sInstance is set before HttpUtil.init(), which hands it to OkGo.
 */
public class AppContext extends Application {

    public static AppContext sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        HttpUtil.init();
    }
}
