/*
 * Covers the face check-in screen and the course list adapter its dialogs use. Recognition tests
 * register a face image, start the screen, show it an image (oval for the registered face, stripes
 * for an unknown one) and poll for dialog texts; the bound case also checks the server's check-in
 * count. The adapter tests bind one view holder to several positions to check that rebinding
 * resets tap handling and the tick state. Taps are collected in the reported list.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hk.zalrovel.face.FaceTest;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.view.adapter.CourseAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RecognizeActivityTest extends FaceTest {

    @Test
    public void knownStudentChecksIntoCurrentClass() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        int id = addMember(1, "小红", "", 0);
        registerFace(id, "小红", 1, oval());
        // The schedule spans the day, so the class is current whenever the test runs, and the
        // student is enrolled in it.
        JSONObject schedule = call("/stub/addSchedule", "corpId", "1", "className", "美术课", "teacherName", "王老师",
                "startTime", "0:00", "endTime", "23:59", "studentIds", "" + id).getJSONObject("data");
        MainActivity main = startMain("1_" + id);
        click(main.findViewById(R.id.singer));
        // The check-in screen is built from the intent MainActivity started, so it gets the same
        // extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        show(Robolectric.buildActivity(RecognizeActivity.class, intent).setup().get(), oval());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogShows("美术课");
            }
        });
        // Choosing the offered class and submitting is what records the check-in.
        click(dialogShowing("美术课").findViewById(R.id.submit));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogShows("签到成功") && dialogShows("小红");
            }
        });
        // The server now has exactly one check-in for this schedule.
        assertEquals(1, call("/tencent/checkin/record", "corpId", "1", "classScheduleId",
                schedule.getString("classScheduleId")).getJSONObject("data").getInt("checkinNum"));
    }

    /** An unbound device with 小明's face registered locally, on the check-in screen. */
    RecognizeActivity unboundWithFace() throws Exception {
        // No bindDevice here, so the screen reports only the locally matched name.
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

    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    private final List<String> reported = new ArrayList<String>();

    /** The check-in dialogs' course list with courses of these check-in states; taps go to reported. */
    private CourseAdapter courses(int... states) throws Exception {
        List<JSONObject> datas = new ArrayList<JSONObject>();
        // Course names come from the list size, so they run 课0, 课1 and so on, each with its given
        // check-in state.
        for (int state : states) datas.add(new JSONObject().put("className", "课" + datas.size()).put("checkinStatus", state));
        CourseAdapter adapter = new CourseAdapter(app, datas);
        adapter.setOnItemClickListener(new CourseAdapter.OnItemClickListener() {
            public void onAdd(List<JSONObject> datas, int position) {
                reported.add("add " + position);
            }

            public void onDel(List<JSONObject> datas, int position) {
                reported.add("del " + position);
            }
        });
        return adapter;
    }

    @Test
    public void recycledRowOfCheckedInCourseTakesNoTap() throws Exception {
        CourseAdapter adapter = courses(0, 1);
        // A single holder bound to several positions in turn stands in for a recycled row.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(row, 0);
        // The row moves from selectable course 0 to checked-in course 1; the tap must report
        // nothing, so the bind must drop the handling set up for course 0.
        adapter.onBindViewHolder(row, 1);
        click(row.itemView);
        assertEquals(new ArrayList<String>(), reported);
    }

    @Test
    public void recycledRowOfSelectableCourseStartsUnticked() throws Exception {
        CourseAdapter adapter = courses(0, 1, 0);
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(row, 0);
        // Ticks course 0 (add 0) and then rebinds through checked-in course 1 to selectable course
        // 2; state must be blank and the next tap must report add 2, not del.
        click(row.itemView);
        adapter.onBindViewHolder(row, 1);
        adapter.onBindViewHolder(row, 2);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.state)).getText().toString());
        click(row.itemView);
        assertEquals(Arrays.asList("add 0", "add 2"), reported);
    }
}
