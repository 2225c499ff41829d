/*
 * Robolectric tests of class check-in on GroupFaceActivity. classCheckin binds the device,
 * registers one student's face, schedules today's class for that student and opens the screen with
 * the schedule's fields as extras. It returns only once the counter reads 0 of 1. Each test then
 * shows a face: the registered oval signs in, while stripes are not recognised.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Intent;
import android.widget.TextView;

import com.hk.zalrovel.face.FaceTest;
import com.hk.zalrovel.face.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GroupFaceActivityTest extends FaceTest {

    /** Today's class of a student whose face is registered, opened for check-in as GroupActivity opens it. */
    GroupFaceActivity classCheckin() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        int id = addMember(1, "小红", "", 0);
        registerFace(id, "小红", 1, oval());
        // The class runs from 0:00 to 23:59, so it is current at any hour. studentIds holds only
        // the one student, which makes the expected total 1.
        JSONObject s = call("/stub/addSchedule", "corpId", "1", "className", "美术课", "teacherName", "王老师",
                "startTime", "0:00", "endTime", "23:59", "studentIds", "" + id).getJSONObject("data");
        startMain("1_" + id);
        // Each extra comes from the addSchedule answer; weekDay is filled from the answer's
        // weekday field.
        Intent intent = new Intent().putExtra("classScheduleId", s.getInt("classScheduleId"))
                .putExtra("className", s.getString("className")).putExtra("startTime", s.getString("startTime"))
                .putExtra("endTime", s.getString("endTime")).putExtra("localDate", s.getString("localDate"))
                .putExtra("weekDay", s.getString("weekday")).putExtra("teacherName", s.getString("teacherName"))
                .putExtra("teacherPhotoUrl", s.getString("teacherPhotoUrl"));
        final GroupFaceActivity activity = Robolectric.buildActivity(GroupFaceActivity.class, intent).setup().get();
        waitForCount(activity, "已签到 0/1");
        assertEquals("美术课", ((TextView) activity.findViewById(R.id.course_name)).getText().toString());
        return activity;
    }

    void waitForCount(final GroupFaceActivity activity, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The counter fills asynchronously, so it is polled until it shows the exact text.
                return text.equals(((TextView) activity.findViewById(R.id.count)).getText().toString());
            }
        });
    }

    @Test
    public void studentChecksIn() throws Exception {
        GroupFaceActivity activity = classCheckin();
        show(activity, oval());
        waitForCount(activity, "已签到 1/1");
        assertTrue(dialogShows("签到成功") && dialogShows("小红"));
    }

    @Test
    public void unknownFaceShowsFail() throws Exception {
        show(classCheckin(), stripes());
        assertTrue(dialogShows("未识别到该人员，请重试"));
    }
}
