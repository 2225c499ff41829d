package com.tencent.bugly.crashreport;

import android.content.Context;
import android.webkit.WebView;

/**
 * Stand-in for the crash reporting SDK's CrashReport (com.tencent.bugly.crashreport.CrashReport):
 * the app's calls are accepted and nothing is collected or sent anywhere.
 */
public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }

    public static void setUserId(String userId) {
    }

    public static void setJavascriptMonitor(WebView webView, boolean autoInject) {
    }
}
