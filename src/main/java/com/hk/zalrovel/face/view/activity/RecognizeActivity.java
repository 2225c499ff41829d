/*
 * Signs a recognized person into classes found for the current time. For each match it finds the
 * member, and when the "re" preference is empty it only shows the name. Otherwise it saves the
 * frame, takes the current time and asks the server for the member's schedule by uid and type. A
 * non-empty currentList opens the dialog with current and other courses; an empty currentList with
 * a non-empty otherList opens the other-course dialog; both empty shows a no-courses message. A
 * chosen schedule array is passed with the saved photo and time to signIn, while a cancel or empty
 * pick resets pause.
 */
package com.hk.zalrovel.face.view.activity;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.faceserver.CompareResult;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.util.TimeUtils;
import com.hk.zalrovel.face.view.dialog.RecognizeHaveCourseDialog;
import com.hk.zalrovel.face.view.dialog.RecognizeNoCourseDialog;
import com.hk.zalrovel.face.view.dialog.RecognizeSuccessDialog;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 刷脸签到：识别到的人员查询当日课程，选择课次后签到。未绑定设备只显示识别到的姓名。
 */
public class RecognizeActivity extends FaceCameraActivity {

    private ImageView btn_back;
    private TextView titleView;
    private SurfaceView surfaceView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recognize);
        initView();
    }

    private void initView() {
        btn_back = findViewById(R.id.btn_back);
        titleView = findViewById(R.id.titleView);
        surfaceView = findViewById(R.id.surfaceView);
        titleView.setText("刷脸签到");
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initCamera(surfaceView);
    }

    @Override
    void onRecognized(CompareResult result, byte[] nv21) {
        final JSONObject member = getMember(result);
        if (member == null) {
            showFail("未找到该人员信息");
            return;
        }
        // An empty or absent "re" value (default "") skips the schedule lookup and sign-in,
        // showing only "name，识别成功".
        if (SharedPrefrenceUtil.getString(this, "re", "").equals("")) {
            showSuccess(member.optString("name") + "，识别成功");
            return;
        }
        // The frame and time are captured now, before the request, so a later sign-in uses the
        // moment of recognition rather than the moment a course is picked.
        final File photo = saveFrame(nv21);
        final String checkinTime = TimeUtils.getCurrentTime();
        HttpUtil.getSchedule(checkinTime, DensityUtils.getCropId(this), member.optInt("uid"), member.optInt("type"), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("code") == 200) {
                        JSONArray currentList = object.getJSONObject("data").getJSONArray("currentList");
                        JSONArray otherList = object.getJSONObject("data").getJSONArray("otherList");
                        // Example: a currentList of 1 and an otherList of 2 picks the first dialog
                        // with both lists; a currentList of 0 and an otherList of 2 picks the
                        // second; both at 0 shows "今日暂无课程".
                        if (currentList.length() > 0) {
                            RecognizeHaveCourseDialog courseDialog = new RecognizeHaveCourseDialog(RecognizeActivity.this);
                            courseDialog.setCurrentData(currentList);
                            courseDialog.setOtherData(otherList);
                            courseDialog.setAvatar(member.optString("avatar"), member.optString("name"));
                            courseDialog.setName(member.optString("name"));
                            courseDialog.setOnItemClickListener(new RecognizeHaveCourseDialog.OnItemClickListener() {
                                @Override
                                public void onItem(JSONArray schedules) {
                                    signIn(photo, checkinTime, schedules, member);
                                }

                                @Override
                                public void onCancel() {
                                    // Dismissing without a choice resets pause to false instead of
                                    // signing in.
                                    pause = false;
                                }
                            });
                            courseDialog.getDialog().show();
                        } else if (otherList.length() > 0) {
                            RecognizeNoCourseDialog courseDialog = new RecognizeNoCourseDialog(RecognizeActivity.this);
                            courseDialog.setOtherData(otherList);
                            courseDialog.setAvatar(member.optString("avatar"), member.optString("name"));
                            courseDialog.setName(member.optString("name"));
                            courseDialog.setOnItemClickListener(new RecognizeNoCourseDialog.OnItemClickListener() {
                                @Override
                                public void onItem(JSONArray schedules) {
                                    // An empty selection is treated like a cancel and only resets
                                    // pause.
                                    if (schedules.length() > 0) {
                                        signIn(photo, checkinTime, schedules, member);
                                    } else {
                                        pause = false;
                                    }
                                }
                            });
                            courseDialog.getDialog().show();
                        } else {
                            showSuccess(member.optString("name") + "，今日暂无课程");
                        }
                    } else {
                        // Non-200 codes are handed to the inherited showError with the whole
                        // response object.
                        showError(object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A malformed response, or a missing "data", "currentList" or "otherList" key,
                    // throws here and resets pause to false.
                    pause = false;
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                showFail("网络开小差了(T_T)~");
            }

            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }
        });
    }

    /**
     * Shows a plain success dialog with the given text through the inherited showDialog. It is
     * used both for name-only results and for members with no courses.
     */
    private void showSuccess(String text) {
        RecognizeSuccessDialog successDialog = new RecognizeSuccessDialog(this);
        successDialog.setContent(text);
        showDialog(successDialog.getDialog());
    }
}
