/*
 * Builds a non-cancelable dialog that lists courses in two lists, "current" and "other", each
 * filled from a JSON array. The user picks courses and the choice is reported through a listener.
 * Both CourseAdapter instances add or remove {classScheduleId, classId} objects in one shared
 * JSONArray, and onChange enables submit only while that array is non-empty. A thread started in
 * the constructor counts down 30 seconds into the time label through mHandler, then calls onCancel
 * and dismisses. Cancel and submit set mHandler to null, which tells the countdown to stop. Data,
 * avatar, name and listener are set after construction, while the countdown is already running.
 */
package com.hk.zalrovel.face.view.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.view.adapter.CourseAdapter;
import com.pili.uiarch.widget.AlphaButton;
import com.pili.uiarch.widget.UIRadiusImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecognizeHaveCourseDialog {

    private Context context;

    /**
     * Written on the UI thread when the user closes the dialog and read by the countdown thread,
     * hence volatile; null means the user closed the dialog. The no-argument Handler binds to the
     * constructing thread's Looper, so the dialog must be built on a thread that has one.
     */
    private volatile Handler mHandler = new Handler();

    private Dialog dialog;

    private TextView time;
    private UIRadiusImageView avatar;
    private TextView text_avatar;
    private TextView name;
    private TextView no_other_data;
    private TextView no_current_data;
    private RecyclerView other_recycler;
    private RecyclerView current_recycler;
    private AlphaButton cancel;
    private AlphaButton submit;

    private CourseAdapter current_adapter;
    private CourseAdapter other_adapter;
    private List<JSONObject> current_datas;
    private List<JSONObject> other_datas;

    /**
     * Shared selection for both lists; each entry copies a course's scheduleId and classId, and
     * the same array object is passed to onItem on submit.
     */
    private JSONArray faceCheckinScheduleDTOS;

    public RecognizeHaveCourseDialog(Context context) {
        this.context = context;
        initView();
    }

    public Dialog getDialog(){
        return dialog;
    }

    @SuppressLint("SetTextI18n")
    private void initView(){
        View view = LayoutInflater.from(context).inflate(R.layout.view_recognize_h_course_dialog, null);
        avatar = view.findViewById(R.id.avatar);
        time = view.findViewById(R.id.time);
        name = view.findViewById(R.id.name);
        text_avatar = view.findViewById(R.id.text_avatar);
        no_current_data = view.findViewById(R.id.no_current_data);
        no_other_data = view.findViewById(R.id.no_other_data);
        current_recycler = view.findViewById(R.id.current_recycler);
        other_recycler = view.findViewById(R.id.other_recycler);
        cancel = view.findViewById(R.id.cancel);
        submit = view.findViewById(R.id.submit);
        current_datas = new ArrayList<>();
        other_datas = new ArrayList<>();
        faceCheckinScheduleDTOS = new JSONArray();
        current_recycler.setLayoutManager(new LinearLayoutManager(context));
        other_recycler.setLayoutManager(new LinearLayoutManager(context));
        current_adapter = new CourseAdapter(context, current_datas);
        other_adapter = new CourseAdapter(context, other_datas);
        current_recycler.setAdapter(current_adapter);
        other_recycler.setAdapter(other_adapter);
        // Back key and outside touches cannot close it, so only cancel, submit or the timeout end
        // the dialog.
        dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The selection starts empty, so submit starts disabled until onChange sees at least one
        // entry.
        submit.setEnabled(false);
        current_adapter.setCurrentSelect(true);
        current_adapter.setOnItemClickListener(new CourseAdapter.OnItemClickListener() {
            @Override
            public void onAdd(List<JSONObject> datas, int position) {
                try {
                    JSONObject object = new JSONObject();
                    // optLong yields 0 for a missing key, so such a course still adds an entry
                    // with 0. Nothing checks for duplicates, so a second add of the same course
                    // appends a second entry.
                    object.put("classScheduleId",datas.get(position).optLong("scheduleId"));
                    object.put("classId",datas.get(position).optLong("classId"));
                    faceCheckinScheduleDTOS.put(object);
                    onChange();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDel(List<JSONObject> datas, int position) {
                try {
                    // Removes every entry whose classScheduleId matches, not just the first.
                    // remove(i--) steps back so the element shifted into slot i is checked next.
                    // For example, with [A, B, A], deleting A removes index 0, rechecks B at 0,
                    // then removes the A now at index 1.
                    for (int i = 0; i < faceCheckinScheduleDTOS.length(); i++) {
                        if(faceCheckinScheduleDTOS.getJSONObject(i).optLong("classScheduleId") == datas.get(position).optLong("scheduleId")){
                            faceCheckinScheduleDTOS.remove(i--);
                        }
                    }
                    onChange();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Same handling as the current list and the same target array, so submit sends picks from
        // both lists together.
        other_adapter.setOnItemClickListener(new CourseAdapter.OnItemClickListener() {
            @Override
            public void onAdd(List<JSONObject> datas, int position) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("classScheduleId",datas.get(position).optLong("scheduleId"));
                    object.put("classId",datas.get(position).optLong("classId"));
                    faceCheckinScheduleDTOS.put(object);
                    onChange();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDel(List<JSONObject> datas, int position) {
                try {
                    for (int i = 0; i < faceCheckinScheduleDTOS.length(); i++) {
                        if(faceCheckinScheduleDTOS.getJSONObject(i).optLong("classScheduleId") == datas.get(position).optLong("scheduleId")){
                            faceCheckinScheduleDTOS.remove(i--);
                        }
                    }
                    onChange();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is told before dismissal. Nulling mHandler stops the countdown at
                // its next check and makes an already-posted timeout return early.
                if(onItemClickListener != null){
                    onItemClickListener.onCancel();
                }
                mHandler = null;
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onItemClickListener != null){
                    onItemClickListener.onItem(faceCheckinScheduleDTOS);
                }
                mHandler = null;
                dialog.dismiss();
            }
        });
        // Counting starts at construction, not at show(), so any delay before showing shortens the
        // visible countdown.
        new Thread(new MyCountDownTimer()).start();
        dialog.setContentView(view);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void onChange(){
        // After one add and then one delete, the length is back to 0, so submit is greyed and
        // disabled again.
        if(faceCheckinScheduleDTOS.length() > 0){
            submit.setBackgroundResource(R.drawable.bg_btn_dialog);
            submit.setEnabled(true);
        } else {
            submit.setBackgroundResource(R.drawable.bg_noclick_btn_dialog);
            submit.setEnabled(false);
        }
    }

    @SuppressLint("SetTextI18n")
    public void setCurrentData(JSONArray current_course){
        try {
            for (int i = 0; i < current_course.length(); i++) {
                current_datas.add(current_course.getJSONObject(i));
            }
            // An empty array hides the list and shows the no-data text instead.
            if(current_datas.size() > 0){
                current_adapter.setCourseAdapter(current_datas);
                current_recycler.setVisibility(View.VISIBLE);
                no_current_data.setVisibility(View.GONE);
            } else {
                current_recycler.setVisibility(View.GONE);
                no_current_data.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetTextI18n")
    public void setOtherData(JSONArray other_course){
        try {
            for (int i = 0; i < other_course.length(); i++) {
                other_datas.add(other_course.getJSONObject(i));
            }
            if(other_datas.size() > 0){
                other_adapter.setCourseAdapter(other_datas);
                other_recycler.setVisibility(View.VISIBLE);
                no_other_data.setVisibility(View.GONE);
            } else {
                other_recycler.setVisibility(View.GONE);
                no_other_data.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAvatar(String url,String name){
        // An empty url switches to a text avatar showing the first character of name, so name must
        // then be non-empty. A null url throws here.
        if(url.equals("")){
            text_avatar.setVisibility(View.VISIBLE);
            avatar.setVisibility(View.GONE);
            text_avatar.setText(name.substring(0,1));
        } else {
            text_avatar.setVisibility(View.GONE);
            avatar.setVisibility(View.VISIBLE);
            // A url not starting with "http" is sent through a fixed image endpoint as its imgUrl
            // query value, prefixed with "http:".
            if (url.startsWith("http")) {
                Glide.with(context).load(url).into(avatar);
            } else {
                Glide.with(context).load("https://img.example/tencent/faceCheckin/img?imgUrl=http:" + url).into(avatar);
            }
        }
    }

    public void setName(String name){
        this.name.setText(name);
    }

    /**
     * Runs on its own thread; only work posted through the handler touches views.
     */
    private class MyCountDownTimer implements Runnable{

        @Override
        public void run() {
            // Counts 30 down to 1 with a one-second sleep after each, so the label shows 30S…1S
            // and the timeout is posted about 30 seconds after start.
            for(int i = 30; i > 0; i--) {
                // Reading the volatile field once into a local makes the null check and the post
                // use the same value.
                Handler handler = mHandler;
                if(handler == null){
                    return;
                }
                // Copies the loop counter into a local so the posted runnable can capture it.
                int timer = i;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        time.setText("（" + timer + "S）");
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Handler handler = mHandler;
            if(handler == null){
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A tap on cancel or submit may come after this was posted.
                    if(mHandler == null){
                        return;
                    }
                    // A timeout reports onCancel, as the cancel button does, but leaves mHandler
                    // set.
                    if(onItemClickListener != null){
                        onItemClickListener.onCancel();
                    }
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * onItem receives the live shared selection array. onCancel is called from the cancel button
     * or on timeout.
     */
    public interface OnItemClickListener{
        void onItem(JSONArray schedules);
        void onCancel();
    }
}
