/*
 * Robolectric tests of LabelActivity, the tag picker, run against the server. Tags are created
 * through the app's tag endpoint, and the outcome is read back through the student list and
 * details calls. bind must run first in most tests, because addTag and students send the company
 * id and token it stores. open waits until both the adapter and the laid-out RecyclerView hold the
 * expected number of tags, since tag reads child views by index. The tests cover choosing tags for
 * a new student from AddInfoActivity, editing an existing student's tags, a duplicate name and an
 * expired token.
 */
package com.hk.zalrovel.face.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hk.zalrovel.face.AppTest;
import com.hk.zalrovel.face.R;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LabelActivityTest extends AppTest {

    /**
     * Filled by bind and sent by addTag and students.
     */
    private String token, corpId;

    private void bind() throws Exception {
        // The company id comes from the bind answer's qycorpId. The token is read from shared
        // preferences afterwards, with an empty default.
        corpId = bindDevice("星光幼儿园", "13800000001").getString("qycorpId");
        token = SharedPrefrenceUtil.getString(app, "token", "");
    }

    private JSONObject addTag(String name) throws Exception {
        return call("/tencent/student-tag/createForApp", "token", token, "corpId", corpId, "tagName", name)
                .getJSONObject("data");
    }

    private JSONArray students() throws Exception {
        return call("/tencent/student/list", "token", token, "imei", IMEI).getJSONArray("data");
    }

    private LabelActivity open(Intent intent, final int tags) throws Exception {
        final LabelActivity label = Robolectric.buildActivity(LabelActivity.class, intent).setup().get();
        final RecyclerView list = label.findViewById(R.id.recycler);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both counts are checked: the adapter can know its items before the RecyclerView
                // has created the child views that tag() needs.
                return list.getAdapter().getItemCount() == tags && list.getChildCount() == tags;
            }
        });
        return label;
    }

    private TextView tag(LabelActivity label, int position) {
        RecyclerView list = label.findViewById(R.id.recycler);
        // The position is a child index, not an adapter position; it matches only while every tag
        // is on screen, as with the one or two tags here.
        return (TextView) list.getChildAt(position);
    }

    @Test
    public void chosenTagsAreSentWithTheNewStudent() throws Exception {
        bind();
        addTag("大班");
        AddInfoActivity add = Robolectric.buildActivity(AddInfoActivity.class).setup().get();
        click(add.findViewById(R.id.student));
        ((EditText) add.findViewById(R.id.edit_stu_name)).setText("小明");
        click(add.findViewById(R.id.boy));
        click(add.findViewById(R.id.choice_label));
        // AddInfoActivity starts the picker for a result; the same intent is later handed to
        // receiveResult so the result is matched to this request.
        Intent toLabel = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(LabelActivity.class.getName(), toLabel.getComponent().getClassName());

        // A new tag through the dialog, then the list reloads with both.
        final LabelActivity label = open(toLabel, 1);
        click(label.findViewById(R.id.btn_add));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_name)).setText("爱画画");
        click(dialog.findViewById(R.id.submit));
        final RecyclerView list = label.findViewById(R.id.recycler);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        assertEquals("爱画画", tag(label, 1).getText().toString());

        // Choose both, drop the first again.
        click(tag(label, 0));
        click(tag(label, 1));
        // Each tap toggles: 大班 on, 爱画画 on, then 大班 off, so only 爱画画 stays chosen.
        click(tag(label, 0));
        click(label.findViewById(R.id.btn_save));
        assertTrue(label.isFinishing());
        // The picker finishes with code 100, and its code and intent are passed back by hand,
        // because Robolectric does not route results between activities.
        assertEquals(100, shadowOf(label).getResultCode());
        shadowOf(add).receiveResult(toLabel, shadowOf(label).getResultCode(), shadowOf(label).getResultIntent());
        assertEquals(View.GONE, add.findViewById(R.id.text_label).getVisibility());

        click(add.findViewById(R.id.btn_save));
        // The save is asynchronous, so the server's student list is polled until the new student
        // appears.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return students().length() == 1;
            }
        });
        JSONArray tags = students().getJSONObject(0).getJSONArray("tags");
        // One tag, 爱画画, shows that the dropped 大班 was not sent.
        assertEquals(1, tags.length());
        assertEquals("爱画画", tags.getJSONObject(0).getString("tagName"));
    }

    @Test
    public void studentTagsAreSaved() throws Exception {
        bind();
        int big = addTag("大班").getInt("id");
        addTag("爱画画");
        // The student is created directly on the server with only 大班 in tagIds, so the picker
        // should open with 大班 marked.
        int id = call("/tencent/student/addStudentOruser", "token", token, "type", "1", "imei", IMEI,
                "realname", "小明", "gender", "1", "tagIds", String.valueOf(big)).getJSONObject("data").getInt("id");

        final StudentInfoActivity info = Robolectric.buildActivity(StudentInfoActivity.class,
                new Intent(app, StudentInfoActivity.class).putExtra("studentId", id)).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return info.findViewById(R.id.text_label).getVisibility() == View.GONE;
            }
        });
        click(info.findViewById(R.id.choice_label));
        // Unlike AddInfoActivity, StudentInfoActivity starts the picker without asking for a
        // result; here saving writes to the server and shows the toast 保存成功.
        LabelActivity label = open(shadowOf(info).getNextStartedActivity(), 2);
        // The student's tag comes marked: a tap drops it, another chooses the second one.
        click(tag(label, 0));
        click(tag(label, 1));
        click(label.findViewById(R.id.btn_save));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "保存成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(label.isFinishing());
        // Read back from the server: the tap at position 0 dropped 大班 and the tap at position 1
        // added 爱画画.
        JSONArray tags = call("/tencent/student/details", "token", token, "studentId", String.valueOf(id))
                .getJSONObject("data").getJSONArray("tags");
        assertEquals(1, tags.length());
        assertEquals("爱画画", tags.getJSONObject(0).getString("tagName"));
    }

    @Test
    public void duplicateTagShowsServerMessage() throws Exception {
        bind();
        addTag("大班");
        LabelActivity label = open(new Intent(app, LabelActivity.class).putExtra("type", 1), 1);
        click(label.findViewById(R.id.btn_add));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_name)).setText("大班");
        click(dialog.findViewById(R.id.submit));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "标签已存在".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The refused name adds no row, so the adapter still holds just 大班.
        assertEquals(1, ((RecyclerView) label.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void expiredLoginShowsDialog() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        // The stored token is overwritten after binding, so the picker's first load sends a token
        // the server rejects.
        SharedPrefrenceUtil.putString(app, "token", "expired");
        Robolectric.buildActivity(LabelActivity.class, new Intent(app, LabelActivity.class).putExtra("type", 1)).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // The content view is checked for null first, because the latest dialog may be one
                // without it.
                return d != null && d.isShowing() && d.findViewById(R.id.content) != null
                        && "登录已失效，请重新登录".equals(((TextView) d.findViewById(R.id.content)).getText().toString());
            }
        });
    }
}
