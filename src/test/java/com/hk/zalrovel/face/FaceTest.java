package com.hk.zalrovel.face;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hk.zalrovel.face.faceserver.FaceServer;
import com.hk.zalrovel.face.helper.MyDatabaseHelper;
import com.hk.zalrovel.face.view.activity.MainActivity;
import com.hk.zalrovel.face.view.activity.RegisterFaceActivity;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the face screens' tests: two different 640x480 NV21 pictures (the preview size
 * CameraHelper gets from Robolectric's camera), handed to a screen's open camera as its preview
 * does, faces registered through RegisterFaceActivity, and the dialogs the screens show.
 */
public abstract class FaceTest extends AppTest {
    protected static final int W = 640, H = 480;

    /** A bright oval with dark eyes and mouth on a dark background. */
    public static byte[] oval() {
        byte[] f = blank();
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                double dx = (x - 320) / 110.0, dy = (y - 240) / 150.0;
                if (dx * dx + dy * dy < 1) f[y * W + x] = (byte) 210;
                if (Math.hypot(x - 280, y - 200) < 18 || Math.hypot(x - 360, y - 200) < 18
                        || (x > 290 && x < 350 && y > 300 && y < 315)) f[y * W + x] = 30;
            }
        }
        return f;
    }

    /** A bright square crossed by dark stripes on a dark background. */
    public static byte[] stripes() {
        byte[] f = blank();
        for (int y = 140; y < 340; y++) {
            for (int x = 220; x < 420; x++) {
                f[y * W + x] = (byte) (((y - 140) / 25) % 2 == 0 ? 220 : 30);
            }
        }
        return f;
    }

    static byte[] blank() {
        byte[] f = new byte[W * H * 3 / 2];
        for (int i = 0; i < f.length; i++) f[i] = (byte) (i < W * H ? 20 : 128);
        return f;
    }

    /** Gives the frame to the screen's open camera (its CameraHelper) as the preview does. */
    public static void show(Object activity, byte[] frame) throws Exception {
        Camera camera = (Camera) field(field(activity, "cameraHelper"), "mCamera");
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    public static RegisterFaceActivity register(int id, String name, int type) {
        Intent intent = new Intent().putExtra("id", id).putExtra("name", name).putExtra("type", type);
        return Robolectric.buildActivity(RegisterFaceActivity.class, intent).setup().get();
    }

    /** Registers the face as a user does, through RegisterFaceActivity, until its dialog shows the name. */
    protected void registerFace(int id, final String name, int type, byte[] frame) throws Exception {
        show(register(id, name, type), frame);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogShows(name);
            }
        });
        dialogShowing(name).dismiss();
    }

    /** A member of table user on an unbound device, as AddInfoActivity adds one. */
    protected void addLocalMember(int type, String name) {
        ContentValues values = new ContentValues();
        values.put("uid", 1);
        values.put("name", name);
        values.put("type", type);
        values.put("face", 1);
        SQLiteDatabase db = new MyDatabaseHelper(app, "faceinfo.db", null, 3).getWritableDatabase();
        db.insert("user", null, values);
        db.close();
    }

    /** Adds a member (type 1 student, 2 staff) of the bound device's company on the server; returns the id. */
    protected int addMember(int type, String name, String mobile, int isManager) throws Exception {
        return call("/tencent/student/addStudentOruser", "token", SharedPrefrenceUtil.getString(app, "token", ""),
                "type", "" + type, "imei", IMEI, "realname", name, "gender", "1", "birthday", "2019-05-01",
                "mobile", mobile, "isManager", "" + isManager).getJSONObject("data").getInt("id");
    }

    /** Starts the main screen, which reloads the face files and table user, and waits for the face of "type_id". */
    protected MainActivity startMain(final String file) throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Cursor cursor = main.MyHelper.getReadableDatabase().rawQuery("select * from user where type || '_' || uid = ?", new String[]{file});
                boolean known = cursor.moveToFirst();
                cursor.close();
                return known && new File(FaceServer.ROOT_PATH, FaceServer.SAVE_FEATURE_DIR + "/" + file).length() == 256;
            }
        });
        return main;
    }

    /** Whether a shown dialog shows text. */
    public static boolean dialogShows(String text) {
        return dialogShowing(text) != null;
    }

    /** The shown dialog that shows text, or null. */
    public static Dialog dialogShowing(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text)) return dialog;
        }
        return null;
    }

    /** Whether a shown TextView under root reads text. */
    public static boolean shows(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The dialogs close themselves seconds later; closed now, they do nothing in the next test. */
    @After
    public void dismissDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
    }
}
