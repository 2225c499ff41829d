/*
 * Drives the add-member screen under Robolectric. Each test opens the activity, fills the student
 * or staff form through its views, presses save and checks where control goes next. On an unbound
 * device the save writes a row to the local table and hands over to RegisterFaceActivity. On a
 * bound device the member is created on the server and checked through its details endpoints.
 * Refused fields, a server error message and an expired login are covered as well. Every helper
 * reads the shared `activity` field, so open() has to run before any of them.
 */
package com.hk.zalrovel.face.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.bundle.SerializableMap;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a student or staff member. */
public class AddInfoActivityTest extends MemberScreenTest {

    /**
     * Set by open() and read by every helper; calling a helper before open() dereferences null.
     */
    private AddInfoActivity activity;

    private void open() {
        // The intent carries no extras, so each test starts from an empty form.
        activity = open(AddInfoActivity.class, new Intent(app, AddInfoActivity.class));
    }

    /**
     * Sets the text directly, with no key events, and replaces anything typed before, so calling
     * it twice on one field leaves only the second value.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void save() {
        // Goes through the shared click helper so the save button's own listener runs, as it would
        // on a tap.
        click(activity.findViewById(R.id.btn_save));
    }

    /**
     * Selects the staff identity before typing, so the staff fields are the ones filled. In the
     * empty-field test it follows a student choice, and the next save then asks for the phone, so
     * the staff choice takes over.
     */
    private void fillStaff(String name, String phone, boolean admin) {
        click(activity.findViewById(R.id.person));
        type(R.id.edit_sta_name, name);
        type(R.id.edit_phone, phone);
        ((Switch) activity.findViewById(R.id.person_switch)).setChecked(admin);
    }

    /** The face screen this one hands over to, closing itself. */
    private Intent faceScreen() throws Exception {
        // Waits until the activity is finishing, so the next started intent is read only after the
        // save has run to the hand-over.
        waitFinishing(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Fails on any other target; if nothing was started, started is null and getComponent()
        // throws.
        assertEquals(RegisterFaceActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Depth-first and parent before children. The order matters because pickBirthday takes the
     * pickers by position.
     */
    private static void views(View v, List<View> into) {
        into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), into);
        }
    }

    /** Turns the birthday picker's wheels (year from 1970, month, day) to that day and confirms. */
    private void pickBirthday(int year, int month, int day) {
        click(activity.findViewById(R.id.choice_birthday));
        List<View> all = new ArrayList<>();
        // The birthday click has just opened the picker, so it is the latest dialog; its whole
        // decor view is flattened to find the wheels and the confirm button.
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), all);
        List<NumberPicker> wheels = new ArrayList<>();
        for (View v : all) {
            if (v instanceof NumberPicker) wheels.add((NumberPicker) v);
        }
        // The wheels are taken by position: year, month, day. The year is offset from 1970 and
        // month and day are zero-based, so 2018, 5, 20 become values 48, 4 and 19.
        wheels.get(0).setValue(year - 1970);
        wheels.get(1).setValue(month - 1);
        wheels.get(2).setValue(day - 1);
        for (View v : all) {
            // The confirm button is found by its visible text rather than an id, and every
            // TextView with that text gets clicked.
            if (v instanceof TextView && "确定".equals(((TextView) v).getText().toString())) click(v);
        }
    }

    @Test
    public void unboundStudentIsStoredInTableUserThenTheFaceIsTaken() throws Exception {
        open();
        // The label row stays hidden until an identity is picked.
        assertEquals(View.GONE, activity.findViewById(R.id.choice_label).getVisibility());
        click(activity.findViewById(R.id.student));
        // The surrounding spaces are absent from the row checked below, so the screen trims the
        // name before storing it.
        type(R.id.edit_stu_name, " 小明 ");
        click(activity.findViewById(R.id.girl));
        pickBirthday(2018, 5, 20);
        assertEquals("2018-05-20", shown(activity, R.id.text_birthday));
        save();
        Intent face = faceScreen();
        // Both extras default to 0, so a missing extra fails. The new local row is id 1, and type
        // 1 marks a student.
        assertEquals(1, face.getIntExtra("id", 0));
        assertEquals(1, face.getIntExtra("type", 0));
        // The column names are the table's own, gander included, and face = 1 is what this save
        // stores.
        assertEquals(1, localCount("uid = 1 and name = '小明' and gander = '女' and birthday = '2018-05-20' and type = 1 and face = 1"));
    }

    @Test
    public void emptyFieldsAreRefusedThenAnUnboundStaffMemberReplacesTheLocalOne() throws Exception {
        // An older local member already exists. After the staff save it is gone, so an unbound
        // device keeps one local member.
        localRow("uid", 1, "name", "旧成员", "type", 1);
        open();
        // The refusals come in this order: identity, name, gender, then phone for staff. A name of
        // only spaces counts as empty.
        save();
        assertEquals("请选择身份", ShadowToast.getTextOfLatestToast());
        click(activity.findViewById(R.id.student));
        type(R.id.edit_stu_name, "  ");
        save();
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        type(R.id.edit_stu_name, "小明");
        save();
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
        // The identity is switched to staff with an empty phone, so the phone check is the one
        // that fails.
        fillStaff("王老师", "", false);
        save();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        // None of the four refused saves started a screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the admin switch on, the stored row has isManager = 1 and type 2.
        fillStaff("王老师", "13900000002", true);
        save();
        Intent face = faceScreen();
        assertEquals("王老师", face.getStringExtra("name"));
        assertEquals(2, face.getIntExtra("type", 0));
        assertEquals(0, localCount("name = '旧成员'"));
        assertEquals(1, localCount("name = '王老师' and mobile = '13900000002' and isManager = 1 and type = 2 and face = 1"));
    }

    @Test
    public void boundStudentIsRegisteredOnTheServerWithTheChosenTags() throws Exception {
        // The returned binding JSON supplies the company id that the tags are created under.
        JSONObject re = bindDevice("星光幼儿园", "13800000001");
        Map<Integer, String> chosen = new HashMap<>();
        for (String name : new String[]{"大班", "美术"}) {
            // Each tag is created on the server with the stored login token. The map goes from the
            // server's tag id to its name, in the shape the label screen returns.
            chosen.put(call("/tencent/student-tag/createForApp", "corpId", re.getString("qycorpId"), "tagName", name,
                    "token", SharedPrefrenceUtil.getString(app, "token", "")).getJSONObject("data").getInt("id"), name);
        }
        open();
        click(activity.findViewById(R.id.student));
        type(R.id.edit_stu_name, "小明");
        click(activity.findViewById(R.id.boy));
        click(activity.findViewById(R.id.choice_label));
        Intent toLabels = shadowOf(activity).getNextStartedActivity();
        assertEquals(LabelActivity.class.getName(), toLabels.getComponent().getClassName());
        // Type 1 asks the label screen for student tags.
        assertEquals(1, toLabels.getIntExtra("type", 0));
        // What LabelActivity (type 1) answers when the user has chosen both tags.
        SerializableMap map = new SerializableMap();
        map.setMap(chosen);
        // Delivers the label screen's answer with result code 100 and the chosen map under the
        // label extra, as if that screen had finished.
        shadowOf(activity).receiveResult(toLabels, 100, new Intent().putExtra("label", map));
        // Lets the recycler lay out the two chosen tags before they are counted.
        frames();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        // The placeholder text hides once tags are chosen.
        assertEquals(View.GONE, activity.findViewById(R.id.text_label).getVisibility());

        save();
        Intent face = faceScreen();
        assertEquals("小明", face.getStringExtra("name"));
        assertEquals(1, face.getIntExtra("type", 0));
        // The id extra is the server's student id. Gender 1 matches the boy button clicked above.
        JSONObject student = member("/tencent/student/details", "studentId", face.getIntExtra("id", 0)).getJSONObject("data");
        assertEquals(1, student.getInt("gender"));
        assertEquals(2, student.getJSONArray("tags").length());
    }

    @Test
    public void boundStaffMemberIsRegisteredOnTheServerAsAdmin() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        open();
        fillStaff("王老师", "13900000002", true);
        save();
        Intent face = faceScreen();
        assertEquals(2, face.getIntExtra("type", 0));
        // The admin switch reaches the face screen as isManager 1 and the server as
        // isAdministrator 1.
        assertEquals(1, face.getIntExtra("isManager", 0));
        assertEquals(1, member("/tencent/qyUser/details", "id", face.getIntExtra("id", 0)).getJSONObject("data")
                .getInt("isAdministrator"));
    }

    @Test
    public void existingMemberShowsTheServersMessage() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        open();
        // This phone is the one bindDevice used, so the server rejects it as already taken.
        fillStaff("张三", "13800000001", false);
        save();
        // The server's message arrives asynchronously, so the toast is polled rather than read
        // once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "该手机号已存在".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void expiredLoginClosesThisAndTheMemberList() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        // The shared helper receives the steps that lead to the expired-login reply and the
        // activity they leave open.
        expiredLoginClosesWithTheList(new Callable<Activity>() {
            public Activity call() {
                open();
                click(activity.findViewById(R.id.student));
                type(R.id.edit_stu_name, "小明");
                click(activity.findViewById(R.id.boy));
                save();
                return activity;
            }
        });
    }
}
