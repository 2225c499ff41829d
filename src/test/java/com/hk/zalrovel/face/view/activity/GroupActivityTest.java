/*
 * Tests the class schedule screen. The calendar marks days that have classes, each day's classes
 * split into finished and unfinished lists, and tapping one of today's classes opens
 * GroupFaceActivity with its details. openWithClasses creates a student and three classes on the
 * server through /stub endpoints, placed relative to the real current date, so results follow the
 * clock. Tapping a class with no one left to check in, or a class on another day, shows a notice
 * instead of starting a screen.
 */
package com.hk.zalrovel.face.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.haibin.calendarview.Calendar;
import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class GroupActivityTest extends AppTest {

    /**
     * Taken once per test instance; every schedule and expected label derives from it.
     */
    private final LocalDate today = LocalDate.now();
    /**
     * The first of the month, or the second when today is the first, so it is always a different
     * day of the same month. For example, today 1 gives 2 and today 15 gives 1.
     */
    private final LocalDate otherDay = today.withDayOfMonth(today.getDayOfMonth() == 1 ? 2 : 1);
    private GroupActivity activity;

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** A company with one student, and classes today (one over, one later, the first without students) and on another day of this month. */
    private void openWithClasses() throws Exception {
        String corp = bindDevice("星光幼儿园", "13800000001").getString("qycorpId");
        // The created student's server id is attached to two of the classes.
        String student = call("/tencent/student/addStudentOruser", "imei", IMEI, "token", SharedPrefrenceUtil.getString(app, "token", ""),
                "type", "1", "realname", "小明", "gender", "1", "birthday", "2018-01-01").getJSONObject("data").getString("id");
        // An early, very short class with no students, which the screen lists as finished.
        call("/stub/addSchedule", "corpId", corp, "className", "早读", "teacherName", "张老师", "date", today.toString(),
                "startTime", "0:00", "endTime", "0:01", "studentIds", "");
        // A class late today with the student, which the screen lists as unfinished.
        call("/stub/addSchedule", "corpId", corp, "className", "美术", "teacherName", "张老师", "date", today.toString(),
                "startTime", "23:58", "endTime", "23:59", "studentIds", student);
        call("/stub/addSchedule", "corpId", corp, "className", "音乐", "teacherName", "李老师", "date", otherDay.toString(),
                "startTime", "10:00", "endTime", "11:00", "studentIds", student);
        activity = Robolectric.buildActivity(GroupActivity.class).setup().get();
    }

    /**
     * Polls until the list is visible with exactly one row naming that class, then returns that
     * row.
     */
    private View row(final int recycler, final String className) throws Exception {
        final RecyclerView list = activity.findViewById(recycler);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE && list.getChildCount() == 1
                        && className.equals(text(list.getChildAt(0).findViewById(R.id.course_name)));
            }
        });
        return list.getChildAt(0);
    }

    private TextView dayCell(View root, LocalDate day) {
        // Matches a cell whose Calendar tag prints as the ISO date with the dashes removed. The
        // search is depth-first and returns the first match, or null if there is none.
        if (root.getTag() instanceof Calendar && root.getTag().toString().equals(day.toString().replace("-", ""))) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView cell = dayCell(((ViewGroup) root).getChildAt(i), day);
                if (cell != null) return cell;
            }
        }
        return null;
    }

    private String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null once the latest dialog has closed, and throws if no dialog was ever shown.
        return dialog.isShowing() ? text(dialog.findViewById(R.id.content)) : null;
    }

    @Test
    public void todaysClassesOpenCheckIn() throws Exception {
        openWithClasses();
        assertEquals("课程表", text(activity.findViewById(R.id.titleView)));
        // The date label has no zero padding: year, month and day joined by dots.
        assertEquals(today.getYear() + "." + today.getMonthValue() + "." + today.getDayOfMonth(), text(activity.findViewById(R.id.time)));
        click(row(R.id.unfinished_recycler, "美术"));
        Intent face = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupFaceActivity.class.getName(), face.getComponent().getClassName());
        // Asserted as 2, the id of the second schedule created above.
        assertEquals(2, face.getIntExtra("classScheduleId", 0));
        assertEquals("美术", face.getStringExtra("className"));
        assertEquals("23:58", face.getStringExtra("startTime"));
        assertEquals("23:59", face.getStringExtra("endTime"));
        assertEquals(today.toString(), face.getStringExtra("localDate"));
        assertEquals("张老师", face.getStringExtra("teacherName"));
        // With no teacher photo, the extra is an empty string rather than absent.
        assertEquals("", face.getStringExtra("teacherPhotoUrl"));
        // DayOfWeek values run from 1 for Monday to 7 for Sunday, so subtracting 1 indexes the
        // weekday names.
        assertEquals(new String[]{"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"}[today.getDayOfWeek().getValue() - 1],
                face.getStringExtra("weekDay"));
        // Both of today's classes are counted, finished or not.
        assertEquals("今日共2个课次", text(activity.findViewById(R.id.count)));

        // A class with nobody left to check in only says so, and the notice closes by itself.
        click(row(R.id.finished_recycler, "早读"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("该课次所有学员均已完成签到，无需重复签到", latestDialogText());
        // Two seconds of main-looper time are enough for the notice to close by itself.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void calendarMarksCourseDaysAndOtherDaysDoNotCheckIn() throws Exception {
        openWithClasses();
        final View calendar = activity.findViewById(R.id.calendarView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Course days get a second line with this marker. Waiting for it on the other day
                // shows the month's schedule has loaded.
                return text(dayCell(calendar, otherDay)).endsWith("\n今");
            }
        });
        assertEquals(today.getDayOfMonth() + "\n今", text(dayCell(calendar, today)));
        // Day 2, or day 3 when today is the 1st or 2nd, so it is never today or otherDay and has
        // no class.
        LocalDate free = today.withDayOfMonth(today.getDayOfMonth() <= 2 ? 3 : 2);
        assertEquals(String.valueOf(free.getDayOfMonth()), text(dayCell(calendar, free)));

        click(dayCell(calendar, otherDay));
        // A day before today lists its class as finished, and a later one as unfinished.
        View music = row(otherDay.isBefore(today) ? R.id.finished_recycler : R.id.unfinished_recycler, "音乐");
        // The count label keeps the same wording for a day other than today.
        assertEquals("今日共1个课次", text(activity.findViewById(R.id.count)));
        assertEquals(otherDay.getYear() + "." + otherDay.getMonthValue() + "." + otherDay.getDayOfMonth(), text(activity.findViewById(R.id.time)));
        click(music);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("非今日课次无法签到", latestDialogText());

        // Returns the selection to today, so its class can be opened again.
        click(activity.findViewById(R.id.back_today));
        click(row(R.id.unfinished_recycler, "美术"));
        assertEquals(GroupFaceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownCompanyShowsTheServersMessage() throws Exception {
        // Company id 99 is unknown to the server, whose error message appears as a toast.
        SharedPrefrenceUtil.putString(app, "re", new JSONObject().put("qycorpId", 99).put("corpId", "wx-1").toString());
        Robolectric.buildActivity(GroupActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "企业不存在".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
