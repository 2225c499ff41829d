package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import java.util.List;

/**
 * Stand-in for the vendor's native face engine (not available here). It computes from the
 * luminance (Y) plane of the NV21 frame it is given:
 * - a face is the region whose luminance differs from the median of the frame's border by more
 *   than THRESHOLD (the bounding box of the rows and columns holding enough such pixels); a
 *   uniform frame has none;
 * - the feature is a GRID x GRID grid of mean luminance over the square around that region,
 *   normalised to zero mean and unit spread, one signed byte per cell;
 * - the similarity is the correlation of two such grids (below 0 counted as 0) to the fourth
 *   power, so that only nearly the same picture scores above 0.8.
 */
public class FaceEngine {
    public static final int CP_PAF_NV21 = 2050;

    private static final int THRESHOLD = 40;
    private static final int GRID = 16;

    private Rect lastRect;
    private int faceId;

    public int init(Context context) {
        return ErrorInfo.MOK;
    }

    public int unInit() {
        lastRect = null;
        return ErrorInfo.MOK;
    }

    public int detectFaces(byte[] nv21, int width, int height, int format, List<FaceInfo> faceInfoList) {
        faceInfoList.clear();
        int[] hist = new int[256];
        for (int x = 0; x < width; x++) {
            hist[nv21[x] & 0xff]++;
            hist[nv21[(height - 1) * width + x] & 0xff]++;
        }
        for (int y = 0; y < height; y++) {
            hist[nv21[y * width] & 0xff]++;
            hist[nv21[y * width + width - 1] & 0xff]++;
        }
        int half = width + height, sum = 0, median = 0;
        while (median < 255 && (sum += hist[median]) < half) {
            median++;
        }
        int[] rows = new int[height];
        int[] cols = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs((nv21[y * width + x] & 0xff) - median) > THRESHOLD) {
                    rows[y]++;
                    cols[x]++;
                }
            }
        }
        int top = first(rows, Math.max(2, width / 50)), bottom = last(rows, Math.max(2, width / 50));
        int left = first(cols, Math.max(2, height / 50)), right = last(cols, Math.max(2, height / 50));
        int min = Math.min(width, height) / 10;
        if (top < 0 || left < 0 || bottom - top < min || right - left < min) {
            lastRect = null;
            return ErrorInfo.MOK;
        }
        Rect rect = new Rect(left, top, right + 1, bottom + 1);
        // A new id only when the region moved or changed size by more than a quarter of its size.
        if (lastRect == null || Math.abs(rect.centerX() - lastRect.centerX()) > lastRect.width() / 4
                || Math.abs(rect.centerY() - lastRect.centerY()) > lastRect.height() / 4
                || Math.abs(rect.width() - lastRect.width()) > lastRect.width() / 4) {
            faceId++;
        }
        lastRect = rect;
        faceInfoList.add(new FaceInfo(new Rect(rect), faceId));
        return ErrorInfo.MOK;
    }

    public int extractFaceFeature(byte[] nv21, int width, int height, int format, FaceInfo faceInfo, FaceFeature feature) {
        Rect r = faceInfo.getRect();
        int side = Math.max(r.width(), r.height());
        if (side <= 0) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        int x0 = r.centerX() - side / 2, y0 = r.centerY() - side / 2;
        float[] grid = new float[GRID * GRID];
        float mean = 0;
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                int ya = y0 + gy * side / GRID, yb = Math.max(ya + 1, y0 + (gy + 1) * side / GRID);
                int xa = x0 + gx * side / GRID, xb = Math.max(xa + 1, x0 + (gx + 1) * side / GRID);
                long total = 0;
                for (int y = ya; y < yb; y++) {
                    int yy = Math.min(height - 1, Math.max(0, y));
                    for (int x = xa; x < xb; x++) {
                        total += nv21[yy * width + Math.min(width - 1, Math.max(0, x))] & 0xff;
                    }
                }
                grid[gy * GRID + gx] = (float) total / ((yb - ya) * (xb - xa));
                mean += grid[gy * GRID + gx];
            }
        }
        mean /= grid.length;
        float var = 0;
        for (float v : grid) {
            var += (v - mean) * (v - mean);
        }
        float std = (float) Math.sqrt(var / grid.length);
        byte[] data = new byte[grid.length];
        for (int i = 0; i < grid.length; i++) {
            data[i] = std == 0 ? 0 : (byte) Math.max(-127, Math.min(127, Math.round(40 * (grid[i] - mean) / std)));
        }
        feature.setFeatureData(data);
        return ErrorInfo.MOK;
    }

    public int compareFaceFeature(FaceFeature f1, FaceFeature f2, FaceSimilar similar) {
        byte[] a = f1.getFeatureData(), b = f2.getFeatureData();
        similar.setScore(0);
        if (a == null || b == null || a.length != b.length || a.length == 0) {
            return ErrorInfo.MOK;
        }
        double ma = 0, mb = 0;
        for (int i = 0; i < a.length; i++) {
            ma += a[i];
            mb += b[i];
        }
        ma /= a.length;
        mb /= b.length;
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += (a[i] - ma) * (b[i] - mb);
            aa += (a[i] - ma) * (a[i] - ma);
            bb += (b[i] - mb) * (b[i] - mb);
        }
        if (aa > 0 && bb > 0) {
            similar.setScore((float) Math.pow(Math.max(0, ab / Math.sqrt(aa * bb)), 4));
        }
        return ErrorInfo.MOK;
    }

    private static int first(int[] counts, int min) {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] >= min) return i;
        }
        return -1;
    }

    private static int last(int[] counts, int min) {
        for (int i = counts.length - 1; i >= 0; i--) {
            if (counts[i] >= min) return i;
        }
        return -1;
    }
}
