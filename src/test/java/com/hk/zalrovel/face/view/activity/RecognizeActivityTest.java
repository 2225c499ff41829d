package com.hk.zalrovel.face.view.activity;

import android.content.Intent;

import com.hk.zalrovel.face.FaceTest;
import com.hk.zalrovel.face.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RecognizeActivityTest extends FaceTest {

    @Test
    public void knownStudentChecksIntoCurrentClass() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        int id = addMember(1, "小红", "", 0);
        registerFace(id, "小红", 1, oval());
        JSONObject schedule = call("/stub/addSchedule", "corpId", "1", "className", "美术课", "teacherName", "王老师",
                "startTime", "0:00", "endTime", "23:59", "studentIds", "" + id).getJSONObject("data");
        MainActivity main = startMain("1_" + id);
        click(main.findViewById(R.id.singer));
        Intent intent = shadowOf(main).getNextStartedActivity();
        show(Robolectric.buildActivity(RecognizeActivity.class, intent).setup().get(), oval());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogShows("美术课");
            }
        });
        click(dialogShowing("美术课").findViewById(R.id.submit));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogShows("签到成功") && dialogShows("小红");
            }
        });
        assertEquals(1, call("/tencent/checkin/record", "corpId", "1", "classScheduleId",
                schedule.getString("classScheduleId")).getJSONObject("data").getInt("checkinNum"));
    }

    /** An unbound device with 小明's face registered locally, on the check-in screen. */
    RecognizeActivity unboundWithFace() throws Exception {
        addLocalMember(1, "小明");
        registerFace(1, "小明", 1, oval());
        return Robolectric.buildActivity(RecognizeActivity.class).setup().get();
    }

    @Test
    public void unboundShowsMemberName() throws Exception {
        show(unboundWithFace(), oval());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogShows("小明，识别成功");
            }
        });
    }

    @Test
    public void unknownFaceShowsFail() throws Exception {
        show(unboundWithFace(), stripes());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogShows("未识别到该人员，请重试");
            }
        });
    }
}
