/*
 * Hosts one fixed web page in a WebView with a top progress bar, a header title taken from the
 * loaded page, and an error panel that reloads when tapped. A WebChromeClient drives the progress
 * bar and moves HTML5 fullscreen video into a black overlay on the window's decor view, forcing
 * landscape while it shows and portrait after it closes. The fields mXCustomView, videoFullView
 * and mXCustomViewCallback hold that overlay state between the show and hide callbacks. Pages call
 * into Java through the object exposed as "android", which returns a device id, opens the result
 * screen after a successful login, steps back, or saves a screenshot. Back first walks the WebView
 * history before leaving the activity.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.view.custom.WebProgress;
import com.tencent.bugly.crashreport.CrashReport;

public class RegisterWXActivity extends BaseActivity {

    public WebProgress mProgressBar;
    public WebView webView;
    public String url;
    /**
     * Holds the last file-chooser callback the page handed over; onShowFileChooser stores it here.
     */
    public ValueCallback<Uri[]> uploadMessageAboveL;
    public RelativeLayout no_data;

    private FrameLayout videoFullView;
    /**
     * Set when the page enters fullscreen and cleared when it leaves; inCustomView and both chrome
     * callbacks test it.
     */
    private View mXCustomView;
    private WebChromeClient.CustomViewCallback mXCustomViewCallback;
    private WebChromeClient webChromeClient;

    private ImageView btn_back;
    private TextView titleView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initView();
    }

    public void initView() {
        url = "https://portal.example";
        mProgressBar = findViewById(R.id.progressbar);
        no_data = findViewById(R.id.no_data);
        webView = findViewById(R.id.webview);
        btn_back = findViewById(R.id.btn_back);
        titleView = findViewById(R.id.titleView);


        mProgressBar.setColor("#479EFF", "#409EFF");
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        /**
         * 设置webView代码
         */
        webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Attaches the crash reporter's JavaScript monitor to the view, and does so again
                // on every progress tick rather than once.
                CrashReport.setJavascriptMonitor(view, true);

                // At 100 the bar is hidden rather than filled; onPageFinished also hides it, so
                // either event ends the bar.
                if (newProgress == 100) {
                    mProgressBar.hide();
                } else {
                    mProgressBar.setWebProgress(newProgress);
                }
            }

            /**
             * 全屏播放配置
             */
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                hindWebView();
                // If a fullscreen view is already shown, the new one is declined through its own
                // callback and the current one stays.
                if (mXCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                // The page's view goes into a new black holder on top of the decor view; the view
                // and its callback are kept so onHideCustomView can undo this.
                fullViewAddView(view);
                mXCustomView = view;
                mXCustomViewCallback = callback;
                showVideoFullView();
            }

            @Override
            public void onHideCustomView() {
                // Returns early when nothing is fullscreen, so a second call does nothing.
                if (mXCustomView == null)
                    return;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强行竖屏
                mXCustomView.setVisibility(View.GONE);
                if (getVideoFullView() != null) {
                    // Only the page's view is removed; the holder stays in the decor view, hidden,
                    // and the next fullscreen entry builds a fresh one in fullViewAddView.
                    getVideoFullView().removeView(mXCustomView);
                }
                mXCustomView = null;

                hindVideoFullView();
                // The page is told its view is gone only after the Java-side state has been
                // cleared.
                mXCustomViewCallback.onCustomViewHidden();

                showWebView();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that this app has taken the chooser request.
                uploadMessageAboveL = filePathCallback;
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The page's own title replaces the header only when it is non-empty; otherwise
                // the previous text stays.
                String title = view.getTitle();
                mProgressBar.hide();
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error reported here swaps the WebView for the no-data panel; tapping
                // that panel reloads.
                no_data.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                mProgressBar.hide();
            }
        });
        no_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                no_data.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                mProgressBar.show();
                if (url.startsWith("www")) {
                    webView.loadUrl("https://" + url);
                } else {
                    webView.loadUrl(url);
                }
            }
        });

        //---------------------WebView设置------------------
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // Exposes the bridge to page scripts under the name android, for example
        // android.getimei(); only methods marked @JavascriptInterface are reachable.
        webView.addJavascriptInterface(createH5Interface(), "android");//js调用java必要代码
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        // No cache is used, so every load goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, http subresources inside an https page are blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (url.startsWith("www")) {
            webView.loadUrl("https://" + url);
        } else {
            webView.loadUrl(url);
        }
    }

    // The bridge object; WXRegisterWebActivity gives its own.
    protected H5Interface createH5Interface() {
        return new H5Interface(this);
    }

    public void fullViewAddView(View view) {
        // The cast needs the window's decor view to be a FrameLayout; the holder is added as its
        // last child so it draws above the layout.
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        videoFullView = new FullscreenHolder(RegisterWXActivity.this);
        videoFullView.addView(view);
        decor.addView(videoFullView);
    }

    public FrameLayout getVideoFullView() {
        return videoFullView;
    }

    public void showVideoFullView() {
        videoFullView.setVisibility(View.VISIBLE);
    }

    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
    }

    public void hindWebView() {
        webView.setVisibility(View.INVISIBLE);
    }

    public void hindVideoFullView() {
        videoFullView.setVisibility(View.GONE);
    }

    public boolean inCustomView() {
        return (mXCustomView != null);
    }

    public void hideCustomView() {
        // Runs the same teardown as when the page leaves fullscreen, then forces portrait again.
        webChromeClient.onHideCustomView();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强行竖屏
    }

    @Override
    public void onBackPressed() {
        // History is walked first; the activity closes only when the WebView has nothing to go
        // back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the activity's resume and pause to the WebView so page work follows the
        // screen's visibility.
        webView.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    public static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            // A black background fills the screen around video that does not cover it.
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Consumes every touch, so taps on the fullscreen overlay never reach the views
            // underneath.
            return true;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    //    ---------------------------js----------------------
    public class H5Interface {
        private Context context;

        public H5Interface(Context context) {
            // The context serves the device-id lookup, the failure toast and image saving.
            this.context = context;
        }

        @JavascriptInterface
        public String getimei() {
            return DensityUtils.getImei(context);
        }

        @JavascriptInterface
        public int gettype() {
            // Always answers 0 to the page.
            return 0;
        }

        @JavascriptInterface
        public void login(boolean success, String company) {
            // On success the page's company name travels as the "company" extra and this screen
            // finishes, so back does not return to the web form; on failure only a toast is shown.
            if (success) {
                Intent intent = new Intent(RegisterWXActivity.this, RegisterResultActivity.class);
                intent.putExtra("company", company);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void cancel() {
            // Bridge calls come on the JavaBridge thread; the WebView takes calls on the main one.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }

        @JavascriptInterface
        public void save() {
            // Captures the whole window, not only the WebView, and hands the bitmap to the saving
            // helper.
            Bitmap bitmap = DensityUtils.captureView(getWindow().getDecorView());
            DensityUtils.saveImage(context, bitmap);
        }
    }

    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {

    }

}
