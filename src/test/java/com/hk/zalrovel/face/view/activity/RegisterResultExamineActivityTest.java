/*
 * Covers RegisterResultExamineActivity withdrawing a pending request to join a company. Before
 * each test, another device ("other") registers 月亮幼儿园, and this device applies to join it as corp
 * 1. The approval id from that application is kept for the screen's extras. Each test opens the
 * screen and confirms the withdrawal through its dialog. It then waits for the server's answer as
 * a toast.
 */
package com.hk.zalrovel.face.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RegisterResultExamineActivityTest extends AppTest {

    /**
     * Set anew by apply() before every test and passed to the screen as the "approvalId" extra.
     */
    private String approvalId;

    /** This device applied to join 月亮幼儿园. */
    @Before
    public void apply() throws Exception {
        call("/tencent/getCaptcha", "phoneNumber", "13800000009");
        call("/tencent/qyCorp/corpRegister", "applicant", "园长", "applicantPhone", "13800000009",
                "captcha", call("/stub/sms", "phone", "13800000009").getString("data"), "corpName", "月亮幼儿园", "imei", "other");
        call("/tencent/getCaptcha", "phoneNumber", "13900000000");
        approvalId = call("/tencent/qyCorp/applyJoin", "applicant", "小王", "applicantPhone", "13900000000",
                "captcha", call("/stub/sms", "phone", "13900000000").getString("data"), "corpId", "1", "imei", IMEI)
                .getJSONObject("data").getString("approId");
    }

    @Test
    public void withdrawsApplication() throws Exception {
        RegisterResultExamineActivity activity = open();
        assertEquals("月亮幼儿园", ((TextView) activity.findViewById(R.id.text_company)).getText().toString());
        confirmWithdraw(activity);
        waitFor(toastIs("撤回成功"));
        assertTrue(activity.isFinishing());
        // The first approval in the stub's list must move to status 2 once it is withdrawn.
        assertEquals(2, call("/stub/approvals").getJSONArray("data").getJSONObject(0).getInt("status"));
        // With nothing pending, the by-IMEI lookup returns an empty data string.
        assertEquals("", call("/tencent/approval/getByImei", "imei", IMEI).getString("data"));
    }

    @Test
    public void alreadyApprovedApplicationShowsServerMessage() throws Exception {
        // Approving first makes the withdrawal fail with the server's message, and the screen
        // stays open.
        call("/stub/approve", "approvalId", approvalId);
        RegisterResultExamineActivity activity = open();
        confirmWithdraw(activity);
        waitFor(toastIs("申请不存在或已处理"));
        assertFalse(activity.isFinishing());
    }

    private RegisterResultExamineActivity open() {
        Intent intent = new Intent(app, RegisterResultExamineActivity.class)
                .putExtra("company", "月亮幼儿园").putExtra("approvalId", approvalId);
        return Robolectric.buildActivity(RegisterResultExamineActivity.class, intent).setup().get();
    }

    /**
     * Clicks recall and checks the confirmation text before pressing submit in that dialog.
     */
    private void confirmWithdraw(RegisterResultExamineActivity activity) {
        click(activity.findViewById(R.id.recall));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您是否确定要撤回申请？", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        click(dialog.findViewById(R.id.submit));
    }

    /**
     * Builds a wait condition on the latest toast; while no toast exists, text.equals(null) yields
     * false.
     */
    private static Callable<Boolean> toastIs(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }
}
