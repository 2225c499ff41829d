/*
 * Wraps one android.hardware.Camera session for a SurfaceView. start picks and opens the camera,
 * sets NV21 preview and the display rotation, and forwards frames and events to the listener. stop
 * ends the session, and release also detaches the view, listener and context. start, stop, release
 * and surfaceCreated all lock the helper, so a surface that appears during start waits and then
 * attaches to the open camera. After release, start returns at once because the context is null.
 */
package com.hk.zalrovel.face.util.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.pili.uiarch.utils.SharedPrefrenceUtil;

import java.io.IOException;

/**
 * Opens android.hardware.Camera (front when the "camera" setting is 1, its default, back when 0,
 * as SettingActivity stores it), shows the NV21 preview on the SurfaceView and reports through
 * CameraListener.
 */
public class CameraHelper {

    private Context context;
    private SurfaceView previewDisplayView;
    private CameraListener cameraListener;
    /**
     * Non-null only while a session is open; start and stop check it, so calling either one twice
     * does nothing the second time.
     */
    private Camera mCamera;
    private int mCameraId;

    /**
     * Only surfaceCreated acts; nothing is detached when the surface is destroyed.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The surface came after start(): the preview may be given its surface once now.
            synchronized (CameraHelper.this) {
                if (mCamera != null) {
                    try {
                        mCamera.setPreviewDisplay(holder);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    public CameraHelper(Context context, SurfaceView previewDisplayView, CameraListener listener) {
        this.context = context;
        this.previewDisplayView = previewDisplayView;
        this.cameraListener = listener;
        previewDisplayView.getHolder().addCallback(surfaceCallback);
    }

    public synchronized void start() {
        if (mCamera != null || context == null) {
            return;
        }
        // The setting is read on each start, so a changed choice takes effect the next time the
        // camera opens.
        int facing = SharedPrefrenceUtil.getInt(context, "camera", 1) == 1
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Without a camera of that facing the first camera is used.
        mCameraId = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                mCameraId = i;
                break;
            }
        }
        // This value is only used when no camera is reported; otherwise it is replaced by the
        // facing of the camera actually chosen.
        boolean isMirror = facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        int displayOrientation = 0;
        if (Camera.getNumberOfCameras() > 0) {
            Camera.getCameraInfo(mCameraId, info);
            isMirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // The display rotation 0..3 times 90 gives the screen's turn in degrees.
            int degrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
            if (isMirror) {
                // For the front camera the sum is negated to undo the mirror: sensor 270 with
                // rotation 0 gives (360-270)%360=90.
                displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
            } else {
                // For the back camera the result is kept in 0..359: sensor 90 with rotation 90
                // gives 0.
                displayOrientation = (info.orientation - degrees + 360) % 360;
            }
        }
        try {
            mCamera = Camera.open(mCameraId);
            mCamera.setDisplayOrientation(displayOrientation);
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(parameters);
            // The size is read back after setting the format and is whatever the camera reports;
            // it is passed on to onCameraSizeChanged.
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            try {
                // An IOException here is only logged and the preview still starts; surfaceCreated
                // sets the display again when the surface appears.
                mCamera.setPreviewDisplay(previewDisplayView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Checked on each frame because release clears the listener.
                    if (cameraListener != null) {
                        cameraListener.onPreview(data, camera);
                    }
                }
            });
            mCamera.startPreview();
            // Opened is reported before the size, and both only after the preview has started.
            if (cameraListener != null) {
                cameraListener.onCameraOpened(mCamera, mCameraId, displayOrientation, isMirror);
                cameraListener.onCameraSizeChanged(mCamera, mCameraId, displayOrientation, isMirror, size.width, size.height);
            }
        } catch (Exception e) {
            // Any failure after open releases the camera and leaves mCamera null, so a later start
            // can try again.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            if (cameraListener != null) {
                cameraListener.onCameraError(e);
            }
        }
    }

    public synchronized void stop() {
        if (mCamera == null) {
            return;
        }
        // The frame callback is removed first, so frames stop reaching the listener before the
        // camera is released.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        if (cameraListener != null) {
            cameraListener.onCameraClosed();
        }
    }

    public synchronized void release() {
        stop();
        if (previewDisplayView != null) {
            previewDisplayView.getHolder().removeCallback(surfaceCallback);
        }
        // Cleared only after stop, so onCameraClosed still reaches the listener.
        previewDisplayView = null;
        cameraListener = null;
        context = null;
    }
}
