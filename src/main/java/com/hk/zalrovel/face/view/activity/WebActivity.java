/*
 * Shows the page named by the "url" extra in a WebView with JavaScript and DOM storage enabled and
 * caching off. The chrome client feeds load progress to WebProgress. The view client copies the
 * page title into the header and, on a load error, swaps the WebView for the no_data view. Tapping
 * no_data hides it again and reloads through loadUrl, the same entry point initView uses. Back
 * steps through page history before closing, and the WebView is paused and resumed with the
 * activity.
 */
package com.hk.zalrovel.face.view.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.view.custom.WebProgress;

/**
 * 网页：显示 "url" 中的页面，标题取自页面。
 */
public class WebActivity extends BaseActivity {

    private WebProgress mProgressBar;
    private WebView webView;
    private String url;
    private RelativeLayout no_data;
    private ImageView btn_back;
    private TextView titleView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initView();
    }

    private void initView() {
        // The extra must be present, because loadUrl calls startsWith on it.
        url = getIntent().getStringExtra("url");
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
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 hides the bar; any lower value updates it.
                if (newProgress == 100) {
                    mProgressBar.hide();
                } else {
                    mProgressBar.setWebProgress(newProgress);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String title = view.getTitle();
                mProgressBar.hide();
                // An empty title leaves the header text unchanged.
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // 加载失败显示 no_data，点击重试
                no_data.setVisibility(View.VISIBLE);
                // Hiding the WebView keeps the browser's error page out of sight behind no_data.
                webView.setVisibility(View.GONE);
                mProgressBar.hide();
            }
        });
        no_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                no_data.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // The bar is shown again because the error path hid it.
                mProgressBar.show();
                loadUrl();
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadsImagesAutomatically(true);
        // No cache is used, so every load, including the retry, goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A wide viewport together with overview mode lets the page scale to the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);

        loadUrl();
    }

    private void loadUrl() {
        // A url that starts with "www" has no scheme, so https is prefixed. Any other string is
        // loaded exactly as given.
        if (url.startsWith("www")) {
            webView.loadUrl("https://" + url);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // 先在页面内后退，无历史时关闭
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is resumed and paused with the activity.
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {

    }
}
