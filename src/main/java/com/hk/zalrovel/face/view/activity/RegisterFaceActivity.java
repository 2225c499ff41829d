/*
 * Registers one face from the camera preview for the member named in the intent extras. Each
 * preview frame goes through onPreview, which runs detection and passes the first face left by
 * TrackUtil.keepMaxFace to registerFace. After that, isRegister blocks all later frames. When the
 * "re" preference is empty, the face is saved under the member's name and the local user row is
 * updated. Otherwise it is saved as "type_id", and uploadImage, uploadFeature and setFace run in
 * that order, each started from the success callback of the one before. Both paths end in
 * showResult, whose dialog finishes the activity when dismissed.
 */
package com.hk.zalrovel.face.view.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.faceserver.CompareResult;
import com.hk.zalrovel.face.faceserver.FaceServer;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.util.TrackUtil;
import com.hk.zalrovel.face.util.camera.CameraHelper;
import com.hk.zalrovel.face.util.camera.CameraListener;
import com.hk.zalrovel.face.view.dialog.RegisterSuccessDialog;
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

import org.json.JSONObject;

/**
 * Takes the member's face from the camera preview (extras id, name, type 1 student / 2 staff).
 * The first frame with a face is registered once: bound ("re" set) as "type_id", uploaded and
 * set on the server; unbound under the member's name, and the member's row in table user gets
 * face 2. Then the registered face is searched and shown in RegisterSuccessDialog; closing it
 * closes this screen.
 */
public class RegisterFaceActivity extends BaseActivity {

    /**
     * Request code that afterRequestPermission checks, so it only reacts to this camera permission
     * request.
     */
    private static final int ACTION_REQUEST_PERMISSIONS = 0x001;
    private static final String[] NEEDED_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    private ImageView btn_back;
    private TextView titleView, text_hint;
    private SurfaceView surfaceView;
    private KProgressHUD hud;
    private CameraHelper cameraHelper;
    private FaceEngine faceEngine;
    /**
     * Both stay 0 until onCameraSizeChanged reports the preview size. onPreview drops frames until
     * then, because detection and registration need the frame dimensions.
     */
    private int previewWidth, previewHeight;
    /**
     * Set once a face is taken, so only one frame is registered.
     */
    private boolean isRegister = false;
    /**
     * Set by registerFace and shared with the upload steps, which build file paths from it, and
     * with showResult, which compares the matched face's file name against it.
     */
    private String fileName;
    /**
     * Feature of the registered frame. showResult searches the face library with it.
     */
    private FaceFeature faceFeature;
    /**
     * Server id of the uploaded image, taken from uploadImage's "data" field and sent again by
     * setFace.
     */
    private String faceImgId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_face);
        initView();
        // The engine and FaceServer are initialised before the camera can start delivering frames.
        // onDestroy uninitialises the engine.
        faceEngine = new FaceEngine();
        faceEngine.init(this);
        FaceServer.getInstance().init(this);
        // The camera starts in onResume once the permission is granted.
        if (!checkPermissions(NEEDED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
        }
    }

    /**
     * 初始化视图控件
     */
    private void initView() {
        btn_back = findViewById(R.id.btn_back);
        titleView = findViewById(R.id.titleView);
        text_hint = findViewById(R.id.text_hint);
        surfaceView = findViewById(R.id.surfaceView);
        titleView.setText("人脸录入");
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setDimAmount(0.5f);
        hud.setLabel("正在处理");
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        cameraHelper = new CameraHelper(this, surfaceView, new CameraListener() {
            @Override
            public void onCameraOpened(Camera camera, int cameraId, int displayOrientation, boolean isMirror) {

            }

            @Override
            public void onPreview(byte[] nv21, Camera camera) {
                // Skips every frame once a face is registered, and every frame that arrives before
                // the preview size is known.
                if (isRegister || previewWidth == 0) {
                    return;
                }
                List<FaceInfo> faceInfoList = new ArrayList<>();
                faceEngine.detectFaces(nv21, previewWidth, previewHeight, FaceEngine.CP_PAF_NV21, faceInfoList);
                // Frames with no face are ignored, so capture keeps trying until one is found.
                if (faceInfoList.size() > 0) {
                    TrackUtil.keepMaxFace(faceInfoList);
                    registerFace(nv21, faceInfoList.get(0));
                }
            }

            @Override
            public void onCameraClosed() {

            }

            @Override
            public void onCameraError(Exception e) {
                Toast.makeText(RegisterFaceActivity.this, "相机打开失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCameraConfigurationChanged(int cameraID, int displayOrientation) {

            }

            @Override
            public void onCameraSizeChanged(Camera camera, int cameraId, int displayOrientation, boolean isMirror, int width, int height) {
                // NV21 frames are interpreted with these dimensions by both detection and
                // FaceServer.
                previewWidth = width;
                previewHeight = height;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkPermissions(NEEDED_PERMISSIONS)) {
            // When permission was just requested in onCreate, the camera is started from
            // afterRequestPermission instead.
            cameraHelper.start();
        }
    }

    @Override
    protected void onPause() {
        // Stopping the camera here releases it whenever the screen leaves the foreground. onResume
        // starts it again.
        cameraHelper.stop();
        super.onPause();
    }

    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {
        if (requestCode == ACTION_REQUEST_PERMISSIONS) {
            if (isAllGranted) {
                cameraHelper.start();
            } else {
                Toast.makeText(this, "未获得相机权限，无法录入人脸", Toast.LENGTH_SHORT).show();
                // Without the camera nothing can be recorded, so the screen closes.
                finish();
            }
        }
    }

    /**
     * Saves the face image and feature. Bound: as "type_id", the name BaseActivity downloads the
     * server's files under; unbound: under the member's name as stored in table user, which
     * RegisterResultActivity uploads once the device is bound.
     */
    private void registerFace(byte[] nv21, FaceInfo faceInfo) {
        // An empty "re" means the device is unbound. Bound example: extras type 2 and id 15 give
        // fileName "2_15"; missing extras give "1_0".
        boolean local = SharedPrefrenceUtil.getString(this, "re", "").equals("");
        if (local) {
            fileName = getIntent().getStringExtra("name").trim();
        } else {
            fileName = getIntent().getIntExtra("type", 1) + "_" + getIntent().getIntExtra("id", 0);
        }
        // A failed save returns without setting isRegister, so the next frame with a face tries
        // again.
        if (!FaceServer.getInstance().registerNv21(this, nv21, previewWidth, previewHeight, faceInfo, fileName)) {
            return;
        }
        isRegister = true;
        // Extracted from the same frame and face box that were just saved.
        faceFeature = FaceServer.getInstance().extractFeature(nv21, previewWidth, previewHeight, faceInfo);
        text_hint.setText("人脸采集成功");
        if (local) {
            SQLiteDatabase db = MyHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("face", 2);
            // The row is found by name, as PersoninfoActivity's local updates find it.
            db.update("user", values, "name=?", new String[]{fileName});
            // The database is closed as soon as the single update is done.
            db.close();
            showResult();
        } else {
            uploadImage();
        }
    }

    /**
     * 上传人脸图片。The HUD stays up over the three requests (image, feature, setResetRegister)
     * and is dismissed where the chain ends.
     */
    private void uploadImage() {
        // Uses the same fileName that registerNv21 saved under, with ".jpg" added.
        File file = new File(FaceServer.ROOT_PATH + File.separator + FaceServer.SAVE_IMG_DIR + File.separator + fileName + ".jpg");
        HttpUtil.UploadFile(file, new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                // Shown only before the first request. uploadFeature adds no onBefore, so the same
                // HUD stays up.
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Code 200 is success, and "data" carries the image id. Any other code, or an
                    // unparsable body, ends the chain through fail, which also dismisses the HUD.
                    if (jsonObject.optInt("code") == 200) {
                        faceImgId = jsonObject.optString("data");
                        uploadFeature();
                    } else {
                        fail(jsonObject.optString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail("人脸录入失败");
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                fail("网络开小差了(T_T)~");
            }
        });
    }

    /**
     * 上传人脸特征文件（与 BaseActivity 下载回来的文件内容相同）
     */
    private void uploadFeature() {
        // The feature file has no extension, unlike the ".jpg" image.
        File file = new File(FaceServer.ROOT_PATH + File.separator + FaceServer.SAVE_FEATURE_DIR + File.separator + fileName);
        HttpUtil.UploadFile(file, new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("code") == 200) {
                        // The feature upload's "data" id becomes faceModelId for setFace.
                        setFace(jsonObject.optString("data"));
                    } else {
                        fail(jsonObject.optString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fail("人脸录入失败");
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                fail("网络开小差了(T_T)~");
            }
        });
    }

    /**
     * 设置成员的人脸
     */
    private void setFace(String faceModelId) {
        // Sends member type and id (defaults 1 and 0), the device IMEI, both uploaded ids and the
        // stored token.
        HttpUtil.setResetRegister(getIntent().getIntExtra("type", 1), getIntent().getIntExtra("id", 0),
                DensityUtils.getImei(this), faceImgId, faceModelId,
                SharedPrefrenceUtil.getString(this, "token", ""), new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.optInt("code") == 200) {
                                showResult();
                            } else if (jsonObject.optInt("code") == 10006) {
                                text_hint.setText("人脸录入失败");
                                SingleDialog dialog = new SingleDialog(RegisterFaceActivity.this);
                                dialog.setContent(jsonObject.optString("msg"));
                                dialog.setButtonText("确定");
                                dialog.setOnDialogClickListener(new SingleDialog.OnDialogClickListener() {
                                    @Override
                                    public void onSubmit() {
                                        onBackPressed();
                                        FaceInfoActivity.instance.finish();
                                    }
                                });
                                dialog.getDialog().show();
                            } else {
                                fail(jsonObject.optString("msg"));
                            }
                        } catch (Exception e) {
                            // A parse error here only prints the stack trace. onAfter still
                            // dismisses the HUD.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        fail("网络开小差了(T_T)~");
                    }

                    @Override
                    public void onAfter(String s, Exception e) {
                        // onAfter runs after success and after error, so the HUD is dismissed on
                        // either outcome of this last request.
                        hud.dismiss();
                    }
                });
    }

    /**
     * Shared failure end for all three requests: it hides the HUD, marks the hint and toasts the
     * server's message or a fixed text.
     */
    private void fail(String msg) {
        hud.dismiss();
        text_hint.setText("人脸录入失败");
        Toast.makeText(RegisterFaceActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Searches the registered face and shows the match; closing the dialog closes this screen.
     */
    private void showResult() {
        List<CompareResult> list = new ArrayList<>();
        // A null result leaves the list empty, and the dialog is still shown with no entries.
        CompareResult result = FaceServer.getInstance().getTopOfFaceLib(faceFeature);
        if (result != null) {
            // When the match is the face just saved, the extras supply the name and type. Type
            // defaults to -1 when missing.
            if (result.getFileName().equals(fileName)) {
                result.setName(getIntent().getStringExtra("name"));
                result.setType(getIntent().getIntExtra("type", -1));
            } else {
                // Another member's file: "type_id" when bound, the name when unbound.
                Cursor cursor;
                if (SharedPrefrenceUtil.getString(this, "re", "").equals("")) {
                    cursor = MyHelper.getReadableDatabase().rawQuery("select name, type from user where name=?", new String[]{result.getFileName()});
                } else {
                    // Bound file names are "type_uid". For example, a row with type 1 and uid 8
                    // builds "1_8" and matches a file of that name.
                    cursor = MyHelper.getReadableDatabase().rawQuery("select name, type from user where type || '_' || uid = ?", new String[]{result.getFileName()});
                }
                if (cursor.moveToFirst()) {
                    result.setName(cursor.getString(0));
                    result.setType(cursor.getInt(1));
                } else {
                    // With no matching row, the file name is shown as the name and the type is
                    // left as it came.
                    result.setName(result.getFileName());
                }
                cursor.close();
            }
            list.add(result);
        }
        RegisterSuccessDialog dialog = new RegisterSuccessDialog(this);
        dialog.initData(list);
        dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissing the dialog in any way closes the registration screen.
                finish();
            }
        });
        dialog.getDialog().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera and the engine are released only here, after the screen is destroyed.
        cameraHelper.release();
        faceEngine.unInit();
    }
}
