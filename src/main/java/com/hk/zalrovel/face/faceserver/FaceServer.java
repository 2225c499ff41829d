/*
 * Keeps the face library in memory and matches faces against it through one shared FaceEngine.
 * init records the storage root, creates the engine once and calls reload, which fills the map
 * from the feature files on disk. registerNv21 extracts a feature, writes the cropped photo and
 * the feature file, then adds the entry. getTopOfFaceLib compares a feature with every loaded
 * entry. All instance methods are synchronized on the single instance, so calls that touch the map
 * and the engine run one at a time.
 */
package com.hk.zalrovel.face.faceserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.FaceSimilar;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The face library: the feature files under ROOT_PATH/SAVE_FEATURE_DIR (one per member, named
 * "type_id" when downloaded from the server, or the member's name when the device is unbound),
 * with the face photo of each under ROOT_PATH/SAVE_IMG_DIR as name.jpg. A feature file holds the
 * engine's raw feature bytes, the same bytes that are uploaded and downloaded again.
 */
public class FaceServer {
    /**
     * Set by init, and every library path is built from it, so init must run before reload or
     * registerNv21 touch the disk.
     */
    public static String ROOT_PATH;
    public static final String SAVE_IMG_DIR = "register" + File.separator + "imgs";
    public static final String SAVE_FEATURE_DIR = "register" + File.separator + "features";
    /**
     * Lowest score that callers count as a match when they read CompareResult.getSimilar.
     */
    public static final float SIMILAR_THRESHOLD = 0.8f;

    /**
     * Created lazily by getInstance, so every caller shares one engine and one map.
     */
    private static FaceServer faceServer;
    private FaceEngine faceEngine;
    /**
     * File name to feature, in file name order.
     */
    private Map<String, FaceFeature> features = new LinkedHashMap<>();

    public static synchronized FaceServer getInstance() {
        if (faceServer == null) {
            faceServer = new FaceServer();
        }
        return faceServer;
    }

    public synchronized boolean init(Context context) {
        // Taken before the engine check, so each init call refreshes the root even when the engine
        // already exists.
        ROOT_PATH = context.getExternalFilesDir("face").getAbsolutePath();
        if (faceEngine == null) {
            faceEngine = new FaceEngine();
            // On failure the engine is dropped so a later init tries again, and the library is not
            // loaded.
            if (faceEngine.init(context) != ErrorInfo.MOK) {
                faceEngine = null;
                return false;
            }
        }
        // Each successful init reloads from disk and discards any in-memory entries.
        reload();
        return true;
    }

    public synchronized void unInit() {
        if (faceEngine != null) {
            faceEngine.unInit();
            faceEngine = null;
        }
        features.clear();
    }

    public synchronized void reload() {
        // Cleared first, so a missing directory (listFiles returns null) leaves the library empty.
        features.clear();
        File[] files = new File(ROOT_PATH + File.separator + SAVE_FEATURE_DIR).listFiles();
        if (files == null) return;
        // Sorting by path gives file-name order, and the LinkedHashMap keeps that order for
        // getTopOfFaceLib; on a tie the earlier file wins, because only a strictly higher score
        // replaces the best.
        Arrays.sort(files);
        for (File file : files) {
            try {
                // The whole file is read as the feature bytes; a file that fails to read is
                // skipped and the others still load.
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                in.readFully(data);
                in.close();
                features.put(file.getName(), new FaceFeature(data));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized boolean registerNv21(Context context, byte[] nv21, int width, int height, FaceInfo faceInfo, String name) {
        if (faceEngine == null) {
            // Lazy init; if it fails the engine stays null, extractFeature returns null and
            // registration returns false.
            init(context);
        }
        FaceFeature feature = extractFeature(nv21, width, height, faceInfo);
        if (feature == null) return false;
        File imgDir = new File(ROOT_PATH + File.separator + SAVE_IMG_DIR);
        File featureDir = new File(ROOT_PATH + File.separator + SAVE_FEATURE_DIR);
        imgDir.mkdirs();
        featureDir.mkdirs();
        // The face box is copied and clipped to the frame so saveJpeg reads only inside it; a box
        // wholly outside the frame returns false before anything is written.
        Rect rect = new Rect(faceInfo.getRect());
        if (!rect.intersect(0, 0, width, height)) return false;
        try {
            // The photo is written before the feature file; if either write throws, nothing is
            // added to the map.
            saveJpeg(nv21, width, height, rect, new File(imgDir, name + ".jpg"));
            FileOutputStream out = new FileOutputStream(new File(featureDir, name));
            out.write(feature.getFeatureData());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Reusing a name replaces the earlier entry, and its files were overwritten above.
        features.put(name, feature);
        return true;
    }

    public synchronized FaceFeature extractFeature(byte[] nv21, int width, int height, FaceInfo faceInfo) {
        if (faceEngine == null) return null;
        FaceFeature feature = new FaceFeature();
        // Any result other than MOK yields null, which callers treat as no usable face.
        if (faceEngine.extractFaceFeature(nv21, width, height, FaceEngine.CP_PAF_NV21, faceInfo, feature) != ErrorInfo.MOK) {
            return null;
        }
        return feature;
    }

    public synchronized CompareResult getTopOfFaceLib(FaceFeature faceFeature) {
        // Null when there is no engine or the library is empty; callers must check for null before
        // reading the score.
        if (faceEngine == null || features.isEmpty()) return null;
        String bestName = null;
        // Starts at -1 so any non-negative score replaces it; one FaceSimilar object is reused for
        // every comparison.
        float best = -1;
        FaceSimilar similar = new FaceSimilar();
        for (Map.Entry<String, FaceFeature> entry : features.entrySet()) {
            faceEngine.compareFaceFeature(faceFeature, entry.getValue(), similar);
            if (similar.getScore() > best) {
                best = similar.getScore();
                bestName = entry.getKey();
            }
        }
        // The best score is returned even below SIMILAR_THRESHOLD; thresholding is left to the
        // caller.
        return new CompareResult(bestName, best);
    }

    /**
     * The whole frame as a JPEG file in the cache dir, e.g. for HttpUtil.UploadFile.
     */
    public static File saveFrame(Context context, byte[] nv21, int width, int height) {
        // The millisecond timestamp keeps names apart; returns null when the write fails.
        File file = new File(context.getCacheDir(), "frame_" + System.currentTimeMillis() + ".jpg");
        try {
            saveJpeg(nv21, width, height, new Rect(0, 0, width, height), file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Converts the rect of an NV21 frame to colour (BT.601) and writes it as a JPEG.
     */
    private static void saveJpeg(byte[] nv21, int width, int height, Rect rect, File file) throws IOException {
        // The bitmap is only the rect's size. NV21 is a full luma plane followed by interleaved
        // V/U pairs, one pair per 2x2 block.
        int[] colors = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int lum = nv21[y * width + x] & 0xff;
                // For pixel x=5, y=3 in a 640x480 frame, luma is at 3*640+5=1925; the chroma row
                // is 3>>1=1 and the pair starts at even column 4, so V is at 307200+640+4=307844
                // and U at 307845.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // V and U are centred on 128, and each channel is clamped to 0..255 before being
                // packed as opaque ARGB.
                int r = Math.max(0, Math.min(255, (int) (lum + 1.402f * v)));
                int g = Math.max(0, Math.min(255, (int) (lum - 0.344f * u - 0.714f * v)));
                int b = Math.max(0, Math.min(255, (int) (lum + 1.772f * u)));
                colors[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The stream is closed and the bitmap recycled after compressing, so only the file
        // remains.
        bitmap.recycle();
    }
}
