package com.pili.uiarch.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the UI library's SharedPrefrenceUtil (com.pili.uiarch.utils.SharedPrefrenceUtil):
 * static reads and writes of one SharedPreferences file, named FILE_NAME, of the app.
 */
public class SharedPrefrenceUtil {

    public static final String FILE_NAME = "share_data";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return preferences(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }
}
