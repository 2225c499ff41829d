/*
 * Clicks the two buttons of ChoiseRegisterAcitivty and calls RegisterWXActivity's H5Interface
 * methods directly, fetched from the WebView by the name "android". Login failure must leave the
 * screen open, and success must forward the company name. Saving writes one picture to the public
 * Pictures directory, and cancel closes the screen.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login choice and the WeChat portal page, whose script talks to the app through the "android" bridge. */
public class RegisterWXActivityTest extends AppTest {

    @Test
    public void choiceOpensWeChatPortalOrCompanyForm() {
        ChoiseRegisterAcitivty choice = Robolectric.buildActivity(ChoiseRegisterAcitivty.class).setup().get();
        click(choice.findViewById(R.id.btn_wx));
        assertEquals(RegisterWXActivity.class.getName(), shadowOf(choice).getNextStartedActivity().getComponent().getClassName());
        // Only the WeChat choice is checked for finishing the chooser.
        assertTrue(choice.isFinishing());

        // A fresh chooser is built because the first one is already finishing.
        choice = Robolectric.buildActivity(ChoiseRegisterAcitivty.class).setup().get();
        click(choice.findViewById(R.id.btn_company));
        assertEquals(RegisterCompanyActivity.class.getName(), shadowOf(choice).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void portalBridgeLogsInWithCompany() {
        RegisterWXActivity activity = Robolectric.buildActivity(RegisterWXActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://portal.example", shadowOf(web).getLastLoadedUrl());
        RegisterWXActivity.H5Interface bridge = (RegisterWXActivity.H5Interface) shadowOf(web).getJavascriptInterface("android");
        assertEquals(IMEI, bridge.getimei());
        // Opened without extras, the bridge reports type 0.
        assertEquals(0, bridge.gettype());

        // A failed login only shows a toast; the screen stays open.
        bridge.login(false, "");
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A successful login carries the company name as the "company" extra of
        // RegisterResultActivity.
        bridge.login(true, "星光幼儿园");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("星光幼儿园", next.getStringExtra("company"));
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void portalBridgeCancelsAndSaves() throws Exception {
        RegisterWXActivity activity = Robolectric.buildActivity(RegisterWXActivity.class).setup().get();
        RegisterWXActivity.H5Interface bridge = (RegisterWXActivity.H5Interface)
                shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("android");
        settle(); // the window is laid out
        bridge.save();
        settle();
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        // Exactly one file must land in the public Pictures directory.
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list().length);

        bridge.cancel();
        assertTrue(activity.isFinishing());
    }
}
