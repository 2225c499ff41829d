/*
 * Shared base for the face screens: it runs the camera preview through CameraHelper, checks each
 * frame for a face, and passes a match from FaceServer to the subclass through onRecognized.
 * Subclasses call initCamera with their SurfaceView; the camera then starts on resume when the
 * permission is held and stops on pause. The pause flag gates recognition: a match or a dialog
 * sets it, and dismissing a dialog or an unparseable reply clears it. Signing in uploads the
 * photo, then submits one request per schedule in order, and shows the result dialog only after
 * all of them succeed.
 */
package com.hk.zalrovel.face.view.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.hk.zalrovel.face.faceserver.CompareResult;
import com.hk.zalrovel.face.faceserver.FaceServer;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.util.TrackUtil;
import com.hk.zalrovel.face.util.camera.CameraHelper;
import com.hk.zalrovel.face.util.camera.CameraListener;
import com.hk.zalrovel.face.view.dialog.RecognizeFailDialog;
import com.hk.zalrovel.face.view.dialog.RecognizeToastDialog;
import com.hk.zalrovel.face.view.dialog.SingleDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 人脸识别页面（签到、管理员验证、课程签到）的公共部分：相机预览，逐帧识别（最大人脸，同一张人脸
 * 在画面中只处理一次，人脸库比对），处理中或对话框显示时暂停识别；签到页面共用的上传照片与课程签到。
 */
abstract class FaceCameraActivity extends BaseActivity {

    private static final String[] PERMISSIONS = new String[]{Manifest.permission.CAMERA};

    private CameraHelper cameraHelper;
    private FaceEngine faceEngine;
    /**
     * Reset to null when a frame has no face, so the same person who leaves and comes back is
     * handled again.
     */
    private FaceInfo lastFace;
    /**
     * Set on each camera open from onCameraSizeChanged; detection, feature extraction and
     * saveFrame all read frames at this size.
     */
    private int previewWidth;
    private int previewHeight;
    //识别暂停（处理中或对话框显示中）
    boolean pause = false;
    /**
     * Spinner shown while the photo uploads; created in initCamera.
     */
    KProgressHUD hud;

    /**
     * 识别到人脸库中的人员（相似度达到阈值）。识别此时已暂停，处理完后由对话框关闭或 pause = false 恢复。
     */
    abstract void onRecognized(CompareResult result, byte[] nv21);

    void initCamera(SurfaceView surfaceView) {
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setDimAmount(0.5f);
        // A separate engine owned by this screen and used only for detection; feature extraction
        // and matching go through FaceServer's shared engine.
        faceEngine = new FaceEngine();
        faceEngine.init(this);
        // On success this also reloads the face library from disk each time a screen is set up.
        FaceServer.getInstance().init(this);
        cameraHelper = new CameraHelper(this, surfaceView, new CameraListener() {
            @Override
            public void onCameraOpened(Camera camera, int cameraId, int displayOrientation, boolean isMirror) {

            }

            @Override
            public void onPreview(byte[] nv21, Camera camera) {
                recognize(nv21);
            }

            @Override
            public void onCameraClosed() {

            }

            @Override
            public void onCameraError(Exception e) {
                Toast.makeText(FaceCameraActivity.this, "相机打开失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCameraConfigurationChanged(int cameraID, int displayOrientation) {

            }

            @Override
            public void onCameraSizeChanged(Camera camera, int cameraId, int displayOrientation, boolean isMirror, int width, int height) {
                previewWidth = width;
                previewHeight = height;
            }
        });
        // When the permission is missing it is requested, and afterRequestPermission then starts
        // the camera or closes the screen.
        if (!checkPermissions(PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }
    }

    private void recognize(byte[] nv21) {
        // Frames that arrive while paused are dropped entirely, including the reset of lastFace
        // when no face is seen.
        if (pause) {
            return;
        }
        List<FaceInfo> faceInfoList = new ArrayList<>();
        faceEngine.detectFaces(nv21, previewWidth, previewHeight, FaceEngine.CP_PAF_NV21, faceInfoList);
        if (faceInfoList.size() == 0) {
            lastFace = null;
            return;
        }
        TrackUtil.keepMaxFace(faceInfoList);
        FaceInfo faceInfo = faceInfoList.get(0);
        //同一张人脸还在画面中，已处理过
        if (lastFace != null && TrackUtil.isSameFace(lastFace, faceInfo)) {
            return;
        }
        FaceFeature faceFeature = FaceServer.getInstance().extractFeature(nv21, previewWidth, previewHeight, faceInfo);
        if (faceFeature == null) {
            return;
        }
        // Recorded only after a feature is extracted, so a failed extraction is retried on the
        // next frame, while a face that does not match shows the fail dialog once.
        lastFace = faceInfo;
        CompareResult result = FaceServer.getInstance().getTopOfFaceLib(faceFeature);
        // An empty library and a low score both count as not recognized; a best score of 0.75
        // fails against 0.8.
        if (result == null || result.getSimilar() < FaceServer.SIMILAR_THRESHOLD) {
            showFail("未识别到该人员，请重试");
            return;
        }
        // Paused before the callback; the subclass must resume recognition when it is done.
        pause = true;
        onRecognized(result, nv21);
    }

    File saveFrame(byte[] nv21) {
        return FaceServer.saveFrame(this, nv21, previewWidth, previewHeight);
    }

    /**
     * 文件名 "type_id" 对应表 user 中的人员（uid、userid、type、name、avatar），找不到时返回 null；
     * 未绑定设备的文件名即姓名。
     */
    JSONObject getMember(CompareResult result) {
        JSONObject member = null;
        try {
            String fileName = result.getFileName();
            // Checked on the raw stored text; in this case no database lookup is made and the
            // result's type stays -1.
            if (SharedPrefrenceUtil.getString(this, "re", "").equals("")) {
                result.setName(fileName);
                return new JSONObject().put("name", fileName);
            }
            // Splits at the first underscore, so "2_15" queries type 2 and uid 15; a name without
            // an underscore returns null.
            int index = fileName.indexOf("_");
            if (index < 0) {
                return null;
            }
            Cursor cursor = MyHelper.getReadableDatabase().rawQuery("select * from user where type = ? and uid = ?",
                    new String[]{fileName.substring(0, index), fileName.substring(index + 1)});
            // Only the first matching row is used; with no row the member stays null and the
            // result keeps its default name and type.
            if (cursor.moveToFirst()) {
                member = new JSONObject();
                member.put("uid", cursor.getInt(cursor.getColumnIndex("uid")));
                member.put("userid", cursor.getInt(cursor.getColumnIndex("userid")));
                member.put("type", cursor.getInt(cursor.getColumnIndex("type")));
                member.put("name", cursor.getString(cursor.getColumnIndex("name")));
                member.put("avatar", cursor.getString(cursor.getColumnIndex("avatar")));
                result.setName(member.optString("name"));
                result.setType(member.optInt("type"));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return member;
    }

    /**
     * 显示对话框并暂停识别，对话框关闭后恢复。
     */
    void showDialog(Dialog dialog) {
        // Set before show, so no frame is recognized while the dialog is on screen.
        pause = true;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                pause = false;
            }
        });
        dialog.show();
    }

    void showFail(String text) {
        RecognizeFailDialog failDialog = new RecognizeFailDialog(this);
        failDialog.setContent(text);
        showDialog(failDialog.getDialog());
    }

    /**
     * 服务端返回的错误：10006 提示后退出本页面，其他显示服务端的 msg。
     */
    void showError(JSONObject object) {
        // Code 10006 uses a dialog outside showDialog, so recognition stays paused until
        // onBackPressed leaves the screen.
        if (object.optInt("code") == 10006) {
            SingleDialog singleDialog = new SingleDialog(this);
            singleDialog.setContent(object.optString("msg"));
            singleDialog.setButtonText("确定");
            singleDialog.setOnDialogClickListener(new SingleDialog.OnDialogClickListener() {
                @Override
                public void onSubmit() {
                    onBackPressed();
                }
            });
            singleDialog.getDialog().show();
        } else {
            showFail(object.optString("msg"));
        }
    }

    /**
     * 上传当前帧照片，再逐个提交所选课次的签到，全部成功后 onSignIn。
     */
    void signIn(File photo, final String checkinTime, final JSONArray schedules, final JSONObject member) {
        // The spinner covers the upload only: onAfter dismisses it while the schedule submissions
        // are still running.
        HttpUtil.UploadFile(photo, new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("code") == 200) {
                        // The data field of the upload reply is the photo id sent with every
                        // schedule submission.
                        submit(checkinTime, schedules, 0, member, object.optString("data"));
                    } else {
                        showError(object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An unparseable reply resumes recognition directly, without showing a dialog.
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

    private void submit(final String checkinTime, final JSONArray schedules, final int index, final JSONObject member, final String photoId) {
        // The recursion ends after the last schedule, so an empty array goes straight to onSignIn.
        if (index == schedules.length()) {
            onSignIn(member, checkinTime);
            return;
        }
        // Each submission starts only after the previous one returned code 200, so the first
        // failure stops the rest while earlier ones remain submitted.
        HttpUtil.scheduleSingIn(checkinTime, DensityUtils.getCropId(this), schedules.optJSONObject(index).optInt("classScheduleId"),
                member.optInt("uid"), member.optInt("type"), photoId, new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject object = new JSONObject(s);
                            if (object.optInt("code") == 200) {
                                submit(checkinTime, schedules, index + 1, member, photoId);
                            } else {
                                showError(object);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            pause = false;
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        showFail("网络开小差了(T_T)~");
                    }
                });
    }

    /**
     * 签到成功：显示头像、姓名和签到时间。
     */
    void onSignIn(JSONObject member, String checkinTime) {
        RecognizeToastDialog toastDialog = new RecognizeToastDialog(this);
        toastDialog.setAvatar(member.optString("avatar"), member.optString("name"));
        toastDialog.setName(member.optString("name"));
        // Drops the first 11 characters of a "yyyy-MM-dd HH:mm:ss" time, so only HH:mm:ss is
        // shown; a shorter text throws.
        toastDialog.setTime(checkinTime.substring(11));
        showDialog(toastDialog.getDialog());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkPermissions(PERMISSIONS)) {
            cameraHelper.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing the camera on pause lets onResume open it again.
        cameraHelper.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraHelper.release();
        // Frees only this screen's detection engine; FaceServer's engine stays initialised for
        // later screens.
        faceEngine.unInit();
    }

    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {
        if (isAllGranted) {
            cameraHelper.start();
        } else {
            Toast.makeText(this, "未获得相机权限，无法识别人脸", Toast.LENGTH_SHORT).show();
            // Without camera access the screen cannot recognize anyone, so it finishes.
            finish();
        }
    }
}
