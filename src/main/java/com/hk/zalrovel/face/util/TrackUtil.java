/*
 * Helpers over ArcSoft FaceInfo lists: two faces match when their face ids are equal, and a list
 * can be cut down in place to its widest face.
 */
package com.hk.zalrovel.face.util;

import com.arcsoft.face.FaceInfo;

import java.util.List;

public class TrackUtil {

    public static boolean isSameFace(FaceInfo face1, FaceInfo face2) {
        return face1.getFaceId() == face2.getFaceId();
    }

    // 只保留人脸框最宽的一张人脸
    public static void keepMaxFace(List<FaceInfo> faceInfoList) {
        if (faceInfoList == null || faceInfoList.size() <= 1) {
            return;
        }
        FaceInfo faceMax = faceInfoList.get(0);
        for (FaceInfo info : faceInfoList) {
            // Strict greater-than keeps the earliest face when widths tie.
            if (info.getRect().width() > faceMax.getRect().width()) {
                faceMax = info;
            }
        }
        faceInfoList.clear();
        faceInfoList.add(faceMax);
    }

}
