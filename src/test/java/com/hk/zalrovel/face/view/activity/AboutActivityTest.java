/*
 * Checks the about screen's version check and its policy link. Each test sets the version the
 * server reports, builds AboutActivity, taps through it with click(), and uses waitFor() until the
 * server's answer has reached the main looper.
 */
package com.hk.zalrovel.face.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AboutActivityTest extends AppTest {

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Waits until the newest toast has exactly this text. A toast with other text does not end the
     * wait, and waitFor fails after 15 seconds.
     */
    private void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * The server offers 2.0 with an empty apkUrl against the shown v1.0. So the update label
     * changes, the dialog shows v2.0 with its content, and pressing update reports the empty
     * download address.
     */
    @Test
    public void newerVersionIsOfferedAndNeedsADownloadAddress() throws Exception {
        call("/stub/setVersion", "version", "2.0", "apkUrl", "", "content", "修复签到问题");
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("关于示例人脸考勤", text(activity.findViewById(R.id.titleView)));
        assertEquals("v1.0", text(activity.findViewById(R.id.version)));
        final TextView updateText = activity.findViewById(R.id.update_text);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "升级至V2.0版本".equals(updateText.getText().toString());
            }
        });
        click(activity.findViewById(R.id.update));
        // The update dialog is recognised by its version view, so a different latest dialog keeps
        // the wait going.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.findViewById(R.id.version) != null && dialog.isShowing();
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("v2.0", text(dialog.findViewById(R.id.version)));
        assertEquals("修复签到问题", text(dialog.findViewById(R.id.content)));
        click(dialog.findViewById(R.id.submit));
        assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
    }

    /**
     * With the server reporting the same 1.0, a tap gives the latest-version toast and the label
     * changes to match.
     */
    @Test
    public void sameVersionIsLatest() throws Exception {
        call("/stub/setVersion", "version", "1.0", "apkUrl", "https://app.example/face.apk", "content", "");
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        click(activity.findViewById(R.id.update));
        waitForToast("已是最新版本");
        assertEquals("当前已是最新版本", text(activity.findViewById(R.id.update_text)));
    }

    /**
     * Needs no server answer: the tap starts WebActivity with the policy address as its url extra,
     * which getNextStartedActivity reads.
     */
    @Test
    public void privacyOpensThePolicyPage() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        click(activity.findViewById(R.id.privacy));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.example/privacyPolicy.html", web.getStringExtra("url"));
    }
}
