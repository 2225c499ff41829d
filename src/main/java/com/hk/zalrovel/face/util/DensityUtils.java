package com.hk.zalrovel.face.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers: sizes, the device id, click throttling, the company stored under "re", files and
 * images.
 */
public class DensityUtils {

    /**
     * Clicks within this many milliseconds of the last acting click are repeats.
     */
    private static final int CLICK_INTERVAL = 500;

    private static long lastClickTime;
    private static boolean clicked;

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The device id sent to the server as "imei": Settings.Secure.ANDROID_ID.
     */
    public static String getImei(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * True when the click may act, false for a repeat less than 500 ms after the last acting click.
     */
    public static boolean isFastClick() {
        return isFastClick(CLICK_INTERVAL);
    }

    /**
     * True when the click may act, false for a repeat less than interval ms after the last acting
     * click. The time is SystemClock.uptimeMillis(); a click at an earlier time than the last one
     * (the clock was reset) acts.
     */
    public static boolean isFastClick(int interval) {
        long now = SystemClock.uptimeMillis();
        if (clicked && now >= lastClickTime && now - lastClickTime < interval) {
            return false;
        }
        clicked = true;
        lastClickTime = now;
        return true;
    }

    /**
     * The company the device is bound to, stored as JSON under "re"; an empty object when unbound.
     */
    private static JSONObject getRe(Context context) {
        try {
            return new JSONObject(SharedPrefrenceUtil.getString(context, "re", ""));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * True when the company is bound to WeChat (a non-empty corpId).
     */
    public static boolean isBindWX(Context context) {
        return !TextUtils.isEmpty(getRe(context).optString("corpId").trim());
    }

    /**
     * 0 regular, 1 VIP until getVipTime, 2 free for ever.
     */
    public static int getVip(Context context) {
        return getRe(context).optInt("vip");
    }

    public static String getVipTime(Context context) {
        return getRe(context).optString("expireDate");
    }

    /**
     * The company's id (qycorpId); 0 when unbound.
     */
    public static int getCropId(Context context) {
        return getRe(context).optInt("qycorpId");
    }

    /**
     * Draws the view, at its current size, into a new bitmap.
     */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Saves the bitmap as a JPEG in the public Pictures folder, tells the media scanner and shows
     * the outcome. May be called off the main thread (the web page's bridge).
     */
    public static void saveImage(final Context context, Bitmap bitmap) {
        boolean saved = false;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String text = saved ? "图片已保存到相册" : "保存失败";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Deletes the file at path if there is one.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.isFile()) {
            file.delete();
        }
    }

    /**
     * Deletes dir with everything in it.
     */
    public static void deleteDirWihtFile(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirWihtFile(file);
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String toString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
