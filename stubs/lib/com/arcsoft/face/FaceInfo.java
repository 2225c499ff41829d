package com.arcsoft.face;

import android.graphics.Rect;

/**
 * Stand-in for the vendor's native face engine (not available here): one detected face, its box
 * in frame coordinates and an id that stays the same while the face stays in view.
 */
public class FaceInfo {
    private Rect rect;
    private int faceId;

    public FaceInfo(Rect rect, int faceId) {
        this.rect = rect;
        this.faceId = faceId;
    }

    public Rect getRect() {
        return rect;
    }

    public int getFaceId() {
        return faceId;
    }
}
