/*
 * Signs students into one class session by face. onCreate reads classScheduleId and the course,
 * time, date and teacher fields from the intent, shows them, starts the camera, and asks the
 * server for the session's checked-in and total counts. Each recognized face must map to a member
 * of type 1. Its frame is then saved and signed in against a one-element schedule list holding
 * this session. After a sign-in the base handling runs and the counts are fetched again, so the
 * "已签到 n/m" line follows each check-in.
 */
package com.hk.zalrovel.face.view.activity;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.faceserver.CompareResult;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.util.TimeUtils;
import com.lzy.okgo.callback.StringCallback;
import com.pili.uiarch.widget.UIRadiusImageView;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 课次刷脸签到：显示课次信息和已签到人数，识别到的学员签到到该课次。
 */
public class GroupFaceActivity extends FaceCameraActivity {

    private ImageView btn_back;
    private TextView titleView;
    private TextView course_name;
    private TextView time;
    private TextView date;
    private UIRadiusImageView avatar;
    private TextView text_avatar;
    private TextView teacher_name;
    private TextView count;
    private SurfaceView surfaceView;
    /**
     * From the "classScheduleId" extra, 0 when absent; used both for the count request and as the
     * only schedule in every sign-in.
     */
    private int classScheduleId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_face);
        classScheduleId = getIntent().getIntExtra("classScheduleId", 0);
        initView();
        initRecord();
    }

    private void initView() {
        btn_back = findViewById(R.id.btn_back);
        titleView = findViewById(R.id.titleView);
        course_name = findViewById(R.id.course_name);
        time = findViewById(R.id.time);
        date = findViewById(R.id.date);
        avatar = findViewById(R.id.avatar);
        text_avatar = findViewById(R.id.text_avatar);
        teacher_name = findViewById(R.id.teacher_name);
        count = findViewById(R.id.count);
        surfaceView = findViewById(R.id.surfaceView);
        titleView.setText("课次签到");
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        course_name.setText(getIntent().getStringExtra("className"));
        // Missing extras are concatenated as the text "null"; for example, a null end time gives
        // "09:00-null".
        time.setText(getIntent().getStringExtra("startTime") + "-" + getIntent().getStringExtra("endTime"));
        date.setText(getIntent().getStringExtra("localDate") + " " + getIntent().getStringExtra("weekDay"));
        String teacherName = getIntent().getStringExtra("teacherName");
        String teacherPhotoUrl = getIntent().getStringExtra("teacherPhotoUrl");
        teacher_name.setText("主讲：" + teacherName);
        //无头像时用老师名的第一个字代替
        if (teacherPhotoUrl == null || teacherPhotoUrl.equals("")) {
            text_avatar.setVisibility(View.VISIBLE);
            avatar.setVisibility(View.GONE);
            // A null or empty teacher name shows "无"; otherwise only the first character of the
            // name is shown.
            text_avatar.setText(teacherName == null || teacherName.length() == 0 ? "无" : teacherName.substring(0, 1));
        } else {
            text_avatar.setVisibility(View.GONE);
            avatar.setVisibility(View.VISIBLE);
            // Values starting with "http" are loaded as given. Others are taken as scheme-relative
            // and prefixed with "http:" behind a fixed image service address.
            if (teacherPhotoUrl.startsWith("http")) {
                Glide.with(this).load(teacherPhotoUrl).into(avatar);
            } else {
                Glide.with(this).load("https://images.example/tencent/faceCheckin/img?imgUrl=http:" + teacherPhotoUrl).into(avatar);
            }
        }
        initCamera(surfaceView);
    }

    //签到记录：已签到人数/学员总数
    private void initRecord() {
        HttpUtil.getCheckin(DensityUtils.getCropId(this), classScheduleId, new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("code") == 200) {
                        JSONObject data = object.getJSONObject("data");
                        // Example: checkinNum 12 and totalNum 30 show "已签到 12/30"; missing keys
                        // read as 0 through optInt.
                        count.setText("已签到 " + data.optInt("checkinNum") + "/" + data.optInt("totalNum"));
                    } else {
                        Toast.makeText(GroupFaceActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(GroupFaceActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    void onRecognized(CompareResult result, byte[] nv21) {
        JSONObject member = getMember(result);
        // A missing member and a member of any type other than 1 are both reported as not in this
        // session.
        if (member == null || member.optInt("type") != 1) {
            showFail("非本课次学员");
            return;
        }
        try {
            JSONArray schedules = new JSONArray();
            // Example: classScheduleId 42 gives the list [{"classScheduleId":42}].
            schedules.put(new JSONObject().put("classScheduleId", classScheduleId));
            signIn(saveFrame(nv21), TimeUtils.getCurrentTime(), schedules, member);
        } catch (Exception e) {
            e.printStackTrace();
            // If building the list, saving the frame or signIn throws, pause is reset to false.
            pause = false;
        }
    }

    @Override
    void onSignIn(JSONObject member, String checkinTime) {
        super.onSignIn(member, checkinTime);
        // Refreshes the counts after each sign-in so the header reflects the new check-in.
        initRecord();
    }
}
