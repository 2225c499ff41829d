package com.hk.zalrovel.face.util.camera;

import android.hardware.Camera;

/**
 * Camera lifecycle callbacks: opening, each preview frame, closing, errors, and changes of
 * orientation or preview size.
 */
public interface CameraListener {
    void onCameraOpened(Camera camera, int cameraId, int displayOrientation, boolean isMirror);

    void onPreview(byte[] nv21, Camera camera);

    void onCameraClosed();

    void onCameraError(Exception e);

    void onCameraConfigurationChanged(int cameraID, int displayOrientation);



    /**
     * 回调相机尺寸
     * @param camera 相机
     * @param cameraId 相机id
     * @param displayOrientation 旋转角度
     * @param isMirror 是否镜像
     * @param width 相机原始预览宽度
     * @param height 相机原始预览高度
     */
    void onCameraSizeChanged(final Camera camera,final int cameraId,int displayOrientation,boolean isMirror,final int width, final int height);
}
