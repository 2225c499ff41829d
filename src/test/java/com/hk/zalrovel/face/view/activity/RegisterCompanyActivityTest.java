/*
 * Exercises the company registration form. It covers registering a new company and joining an
 * existing one through the name suggestions; joining files an approval request, while an admin of
 * a WeChat company binds the device directly. It also covers rejection of a wrong code by the
 * server and the local checks for empty fields. A fresh activity is built before each test.
 * Helpers type text, request a code and read it from the SMS stub, and submit then wait for the
 * next started activity. Results are checked in that intent's extras and in server lookups by the
 * device IMEI.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterCompanyActivityTest extends AppTest {

    /**
     * Rebuilt before each test, so no typed text or suggestion carries over.
     */
    private RegisterCompanyActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(RegisterCompanyActivity.class).setup().get();
    }

    @Test
    public void registersNewCompany() throws Exception {
        type(R.id.edit_company, "星光幼儿园");
        type(R.id.edit_phone, "13800000001");
        getCode("13800000001");
        type(R.id.edit_backups, "李园长");
        Intent next = submit();
        assertEquals(RegisterResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("星光幼儿园", next.getStringExtra("company"));
        assertTrue(activity.isFinishing());
        // The server now maps this device's IMEI to the new company.
        assertEquals("星光幼儿园", call("/tencent/qyCorp/getQycorpInfoByimei", "imei", IMEI)
                .getJSONObject("data").getString("qyCorpName"));
    }

    /** Typing part of a name suggests the company; choosing it turns the submit into an application. */
    @Test
    public void joinsChosenCompanyPendingApproval() throws Exception {
        // Registered from another device, so the company exists to be suggested while this device
        // stays unbound.
        registerOther("月亮幼儿园", "13800000009");
        chooseSuggestion("月亮", "月亮幼儿园");
        type(R.id.edit_phone, "13900000000");
        getCode("13900000000");
        type(R.id.edit_backups, "小王");
        Intent next = submit();
        assertEquals(RegisterResultExamineActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("月亮幼儿园", next.getStringExtra("company"));
        // The first approval on the server must be the one passed on, with this applicant, and
        // still pending (status 0).
        JSONObject approval = call("/stub/approvals").getJSONArray("data").getJSONObject(0);
        assertEquals(approval.getString("id"), next.getStringExtra("approvalId"));
        assertEquals("小王", approval.getString("applicant"));
        assertEquals(0, approval.getInt("status"));
    }

    /** A WeChat company checks the phone against its admins; an admin joining binds the device at once. */
    @Test
    public void weChatCompanyChecksAdminPhoneAndAdminJoinsDirectly() throws Exception {
        registerOther("月亮幼儿园", "13800000009");
        // Links company 1, the one just registered, to a WeChat corp id, which adds the suffix to
        // its suggestion.
        call("/stub/bindWx", "qycorpId", "1", "corpId", "wx-moon");
        TextView row = chooseSuggestion("月亮", "月亮幼儿园（企业微信）");
        // The typed text is highlighted in the suggestion.
        assertEquals(1, ((Spanned) row.getText()).getSpans(0, 2, ForegroundColorSpan.class).length);
        final View error = activity.findViewById(R.id.text_error);
        // A phone that belongs to no admin shows the error only after an asynchronous check, so
        // the test polls.
        type(R.id.edit_phone, "13900000000");
        waitFor(visible(error, true));
        // An incomplete ten-digit number hides the error at once, with no wait.
        type(R.id.edit_phone, "1380000000");
        assertEquals(View.GONE, error.getVisibility());
        // The admin's phone keeps the error hidden even after pending work settles.
        type(R.id.edit_phone, "13800000009");
        settle();
        assertEquals(View.GONE, error.getVisibility());
        getCode("13800000009");
        type(R.id.edit_backups, "园长");
        Intent next = submit();
        assertEquals(RegisterResultActivity.class.getName(), next.getComponent().getClassName());
        // The device is bound straight to company 1, and no approval is created.
        assertEquals(1, call("/tencent/qyCorp/getQycorpInfoByimei", "imei", IMEI).getJSONObject("data").getInt("qycorpId"));
        assertEquals(0, call("/stub/approvals").getJSONArray("data").length());
    }

    @Test
    public void wrongCodeShowsServerMessage() throws Exception {
        type(R.id.edit_company, "星光幼儿园");
        type(R.id.edit_phone, "13800000001");
        click(activity.findViewById(R.id.text_getcode));
        waitFor(toastIs("验证码已发送"));
        String code = call("/stub/sms", "phone", "13800000001").getString("data");
        // Picks a code that differs from the real one, whatever that is.
        type(R.id.edit_code, code.equals("000000") ? "111111" : "000000");
        type(R.id.edit_backups, "李园长");
        click(activity.findViewById(R.id.btn_submit));
        waitFor(toastIs("验证码错误"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A rejected submit leaves the device unbound.
        assertEquals("该设备未绑定企业", call("/tencent/qyCorp/getQycorpInfoByimei", "imei", IMEI).getString("msg"));
    }

    @Test
    public void emptyFieldsShowTheirToasts() throws Exception {
        // The fields are checked in order: company, phone, code, applicant. Each toast names the
        // first empty field, and the get-code toast text differs from the submit one.
        click(activity.findViewById(R.id.text_getcode));
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        View submit = activity.findViewById(R.id.btn_submit);
        click(submit);
        assertEquals("请输入企业名称", ShadowToast.getTextOfLatestToast());
        type(R.id.edit_company, "星光幼儿园");
        click(submit);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(R.id.edit_phone, "13800000001");
        click(submit);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        type(R.id.edit_code, "123456");
        click(submit);
        assertEquals("请输入申请人姓名", ShadowToast.getTextOfLatestToast());
        // Failed submits create no approval.
        assertEquals(0, call("/stub/approvals").getJSONArray("data").length());
    }

    // ------------------------------------------------------------ helpers

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private void registerOther(String corpName, String phone) throws Exception {
        // Requests the code first so the SMS stub has one to return for this phone.
        call("/tencent/getCaptcha", "phoneNumber", phone);
        call("/tencent/qyCorp/corpRegister", "applicant", "园长", "applicantPhone", phone,
                "captcha", call("/stub/sms", "phone", phone).getString("data"), "corpName", corpName, "imei", "other-device");
    }

    /** Types text, waits for the suggestion showing rowText and taps it; returns the row. */
    private TextView chooseSuggestion(String text, final String rowText) throws Exception {
        final AutoCompleteTextView company = activity.findViewById(R.id.edit_company);
        company.requestFocus();
        company.setText(text);
        // A parent for the adapter to inflate suggestion rows into.
        final FrameLayout parent = new FrameLayout(activity);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter adapter = company.getAdapter();
                // Waits until the suggestions narrow to exactly one row with the expected text.
                return adapter.getCount() == 1 && rowText.equals(row(adapter, parent).getText().toString());
            }
        });
        TextView row = row(company.getAdapter(), parent);
        row.performClick();
        settle();
        // Choosing a suggestion fills in the bare company name, without the WeChat suffix, and
        // shows the tip.
        assertEquals(rowText.replace("（企业微信）", ""), company.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tip).getVisibility());
        return row;
    }

    private static TextView row(ListAdapter adapter, FrameLayout parent) {
        // Passing a null convertView inflates a new row on every call.
        return (TextView) adapter.getView(0, null, parent).findViewById(android.R.id.text1);
    }

    private void getCode(String phone) throws Exception {
        click(activity.findViewById(R.id.text_getcode));
        waitFor(toastIs("验证码已发送"));
        type(R.id.edit_code, call("/stub/sms", "phone", phone).getString("data"));
    }

    private Intent submit() throws Exception {
        click(activity.findViewById(R.id.btn_submit));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued, so the following getNextStartedActivity still
                // returns it.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Callable<Boolean> toastIs(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    private static Callable<Boolean> visible(final View view, final boolean shown) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Compares visibility with the expected state, so the same helper can wait for a
                // view to show or to hide.
                return (view.getVisibility() == View.VISIBLE) == shown;
            }
        };
    }
}
