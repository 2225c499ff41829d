/*
 * Shows a non-cancelable dialog with one list of courses built from a JSON array. Course picks are
 * collected as {classScheduleId, classId} objects in a shared JSONArray. Submit is never disabled,
 * so it can send an empty selection. A thread started in the constructor counts down 30 seconds
 * into the time label through mHandler. At the end it passes the current selection to onItem and
 * dismisses, so a timeout submits rather than cancels. Submit sets mHandler to null, which stops
 * the countdown.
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

public class RecognizeNoCourseDialog {

    private Context context;

    /**
     * Volatile because submit clears it on the UI thread while the countdown thread reads it. It
     * is bound to the constructing thread's Looper.
     */
    private volatile Handler mHandler = new Handler();

    private Dialog dialog;

    private TextView time;
    private UIRadiusImageView avatar;
    private TextView text_avatar;
    private TextView name;
    private RecyclerView other_recycler;
    private AlphaButton submit;

    private CourseAdapter other_adapter;
    private List<JSONObject> other_datas;

    /**
     * Selection handed to onItem by both submit and timeout; entries are appended by onAdd and
     * removed by onDel.
     */
    private JSONArray faceCheckinScheduleDTOS;

    public RecognizeNoCourseDialog(Context context) {
        this.context = context;
        initView();
    }

    public Dialog getDialog(){
        return dialog;
    }

    @SuppressLint("SetTextI18n")
    private void initView(){
        View view = LayoutInflater.from(context).inflate(R.layout.view_recognize_course_dialog, null);
        time = view.findViewById(R.id.time);
        name = view.findViewById(R.id.name);
        text_avatar = view.findViewById(R.id.text_avatar);
        avatar = view.findViewById(R.id.avatar);
        other_recycler = view.findViewById(R.id.other_recycler);
        submit = view.findViewById(R.id.submit);
        other_datas = new ArrayList<>();
        faceCheckinScheduleDTOS = new JSONArray();
        other_recycler.setLayoutManager(new LinearLayoutManager(context));
        other_adapter = new CourseAdapter(context, other_datas);
        other_recycler.setAdapter(other_adapter);
        dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setCanceledOnTouchOutside(false);
        // With no cancel button and cancelling blocked, only submit or the timeout close this
        // dialog.
        dialog.setCancelable(false);
        // Unlike the two-list dialog, these callbacks do not touch the submit button's state.
        other_adapter.setOnItemClickListener(new CourseAdapter.OnItemClickListener() {
            @Override
            public void onAdd(List<JSONObject> datas, int position) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("classScheduleId",datas.get(position).optLong("scheduleId"));
                    object.put("classId",datas.get(position).optLong("classId"));
                    // No duplicate check: adding the same course twice appends two entries, and a
                    // missing key is stored as 0.
                    faceCheckinScheduleDTOS.put(object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDel(List<JSONObject> datas, int position) {
                try {
                    // remove(i--) rechecks the slot that the next element shifts into, so every
                    // entry with the matching classScheduleId goes, not only the first.
                    for (int i = 0; i < faceCheckinScheduleDTOS.length(); i++) {
                        if(faceCheckinScheduleDTOS.getJSONObject(i).optLong("classScheduleId") == datas.get(position).optLong("scheduleId")){
                            faceCheckinScheduleDTOS.remove(i--);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Submit is enabled from the start, so the listener may receive an empty array.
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
        new Thread(new MyCountDownTimer()).start();
        dialog.setContentView(view);
    }

    @SuppressLint("SetTextI18n")
    public void setOtherData(JSONArray other_course){
        try {
            for (int i = 0; i < other_course.length(); i++) {
                other_datas.add(other_course.getJSONObject(i));
            }
            other_adapter.setCourseAdapter(other_datas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAvatar(String url,String name){
        // An empty url shows the first character of name as a text avatar, which needs a non-empty
        // name. Other urls load through Glide, and scheme-less ones go through the fixed image
        // endpoint.
        if(url.equals("")){
            text_avatar.setVisibility(View.VISIBLE);
            avatar.setVisibility(View.GONE);
            text_avatar.setText(name.substring(0,1));
        } else {
            text_avatar.setVisibility(View.GONE);
            avatar.setVisibility(View.VISIBLE);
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

    private class MyCountDownTimer implements Runnable{

        @Override
        public void run() {
            // Thirty one-second steps show 30S down to 1S before the final post.
            for(int i = 30; i > 0; i--) {
                Handler handler = mHandler;
                if(handler == null){
                    return;
                }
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
                    // A tap on submit may come after this was posted.
                    if(mHandler == null){
                        return;
                    }
                    if(onItemClickListener != null){
                        // A timeout delivers whatever is selected at that moment, possibly
                        // nothing, as if submit were pressed.
                        onItemClickListener.onItem(faceCheckinScheduleDTOS);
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

    public interface OnItemClickListener{
        void onItem(JSONArray schedules);
    }
}
