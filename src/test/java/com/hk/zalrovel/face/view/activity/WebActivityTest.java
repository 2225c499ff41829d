/*
 * Robolectric tests for the app's web-page screens. The privacy link on AboutActivity opens
 * WebActivity on a fixed URL, and a scheme-less url extra is loaded with https in front. A load
 * error swaps the WebView for a retry view, and tapping it reloads the page. Back steps through
 * the page history before it closes the screen. The binding tests go from SettingActivity through
 * an admin check (result code 10) to WXRegisterWebActivity, then drive its JavaScript bridge and
 * hand its result back to settings.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.util.DensityUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebActivityTest extends AppTest {

    @Test
    public void privacyPageLoadsItsUrl() throws Exception {
        // Robolectric only records the intent the About screen starts, so the test replays it into
        // a new WebActivity to check what that screen loads.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        click(about.findViewById(R.id.privacy));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(about).getNextStartedActivity())
                .setup().get();
        assertEquals("https://app.example/privacyPolicy.html",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void failedLoadShowsRetryAndBackGoesBackInPage() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("url", "www.example.com/a.html")).setup().get();
        WebView webView = web.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(webView);
        assertEquals("https://www.example.com/a.html", page.getLastLoadedUrl());

        // The load fails: the WebView shows its own error page and tells the client.
        webView.loadUrl("about:blank");
        // The shadow WebView never reports errors by itself, so the test calls the client the
        // activity installed, with code -2 (WebViewClient.ERROR_HOST_LOOKUP).
        page.getWebViewClient().onReceivedError(webView, -2, "net", "https://www.example.com/a.html");
        assertEquals(View.VISIBLE, web.findViewById(R.id.no_data).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // The retry tap must bring the WebView back and reload the failed address, not the
        // about:blank error page that was loaded last.
        click(web.findViewById(R.id.no_data));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("https://www.example.com/a.html", page.getLastLoadedUrl());

        // With history, back goes back in the page once and leaves the screen open; without it,
        // back finishes the activity.
        page.setCanGoBack(true);
        web.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(web.isFinishing());
        page.setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    /**
     * The page comes back through the one-element array because the caller needs both the activity
     * and its bridge. The admin check must return code 10 before settings starts the binding page
     * for a result.
     */
    private WXRegisterWebActivity.H5Interface openBindingPage(SettingActivity setting, WXRegisterWebActivity[] page) {
        click(setting.findViewById(R.id.relation));
        // The admin check (FaceLoginActivity type 2) passes.
        Intent check = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals(2, check.getIntExtra("type", 0));
        // This answers the check request with result code 10 and no data, the result that lets
        // settings go on to the binding page.
        shadowOf(setting).receiveResult(check, 10, null);
        Intent toPage = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals(WXRegisterWebActivity.class.getName(), toPage.getComponent().getClassName());
        page[0] = Robolectric.buildActivity(WXRegisterWebActivity.class, toPage).setup().get();
        ShadowWebView web = shadowOf((WebView) page[0].findViewById(R.id.webview));
        assertEquals("https://portal.example", web.getLastLoadedUrl());
        // The page registers its bridge under the JavaScript name "android"; the test calls its
        // methods the way the portal's script would.
        return (WXRegisterWebActivity.H5Interface) web.getJavascriptInterface("android");
    }

    @Test
    public void bindingPageLoginGivesSettingsTheCompany() throws Exception {
        // The returned JSON supplies the qycorpId that the portal's bind call below relates to a
        // WeChat corpId.
        JSONObject re = bindDevice("星光幼儿园", "13800000001");
        // The cropName extra matches the bound company; while it is not yet tied to WeChat, the
        // relation entry shows.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class).putExtra("cropName", "星光幼儿园")).setup().get();
        assertEquals(View.VISIBLE, setting.findViewById(R.id.relation).getVisibility());
        final WXRegisterWebActivity[] page = new WXRegisterWebActivity[1];
        WXRegisterWebActivity.H5Interface bridge = openBindingPage(setting, page);
        // The bridge gives the page type 1 and the device IMEI from AppTest.
        assertEquals(1, bridge.gettype());
        assertEquals(IMEI, bridge.getimei());

        // The portal relates the company to WeChat, then tells the page the login succeeded.
        call("/stub/bindWx", "qycorpId", re.getString("qycorpId"), "corpId", "wwcorp0001");
        // A successful login finishes the page some time later, so the test polls with waitFor
        // instead of asserting at once.
        bridge.login(true, "星光幼儿园(微信)");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page[0].isFinishing();
            }
        });
        assertEquals(10, shadowOf(page[0]).getResultCode());
        assertTrue(DensityUtils.isBindWX(app));

        // The page's result intent goes back to settings, which hides the relation entry, shows
        // the logo and takes the company text from the login call.
        shadowOf(setting).receiveResult(new Intent(app, WXRegisterWebActivity.class), 10,
                shadowOf(page[0]).getResultIntent());
        assertEquals(View.GONE, setting.findViewById(R.id.relation).getVisibility());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.image_logo).getVisibility());
        assertEquals("星光幼儿园(微信)", ((TextView) setting.findViewById(R.id.text_company)).getText().toString());
    }

    @Test
    public void failedBindingLoginStaysOnPage() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class).putExtra("cropName", "星光幼儿园")).setup().get();
        WXRegisterWebActivity[] page = new WXRegisterWebActivity[1];
        // A failed login with an empty name must only show a toast; settle lets the posted work
        // run before the checks.
        openBindingPage(setting, page).login(false, "");
        settle();
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertFalse(page[0].isFinishing());
    }
}
