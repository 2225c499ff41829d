/*
 * Checks the main screen's record, group and set buttons, and the long-press save on the two QR
 * screens. The main screen is opened only after the device is bound and the company is related
 * with WeChat. Then each button is matched to the screen it starts.
 */
package com.hk.zalrovel.face.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's record, group and set buttons, and the two QR screens (their titles, long press saves). */
public class ScreensTest extends AppTest {

    @Test
    public void mainButtonsOpenRecordGroupAndSettings() throws Exception {
        JSONObject re = bindDevice("星光幼儿园", "13800000001");
        // The company is related with WeChat before MainActivity opens. The test then waits until
        // the group row is visible and the company name is shown.
        call("/stub/bindWx", "qycorpId", re.getString("qycorpId"), "corpId", "wx-corp-1", "imei", IMEI);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.view_group).getVisibility() == View.VISIBLE
                        && "星光幼儿园".equals(((TextView) main.findViewById(R.id.text_registe)).getText().toString());
            }
        });
        int[] buttons = {R.id.record, R.id.group, R.id.set};
        Class<?>[] screens = {AccountActivity.class, GroupActivity.class, SettingActivity.class};
        Intent started = null;
        // buttons[i] must start screens[i]; getNextStartedActivity removes each intent, so every
        // loop pass sees only its own click.
        for (int i = 0; i < buttons.length; i++) {
            click(main.findViewById(buttons[i]));
            started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // Only the last started screen, SettingActivity, is checked for the "cropName" extra.
        assertEquals("星光幼儿园", started.getStringExtra("cropName"));
    }

    @Test
    public void qrScreensSaveTheirCodeOnLongPress() throws Exception {
        Class<?>[] screens = {AccountActivity.class, ContactActivity.class};
        String[] titles = {"关注公众号", "联系我们"};
        for (int i = 0; i < screens.length; i++) {
            // The unchecked cast is needed because buildActivity takes a Class of an Activity
            // subtype.
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screens[i]).setup().get();
            assertEquals(titles[i], ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
            activity.findViewById(R.id.layout).performLongClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            click(sheet.findViewById(R.id.save));
            assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
            // The toast is reset so the second screen cannot pass on the first screen's toast.
            ShadowToast.reset();
        }
    }
}
