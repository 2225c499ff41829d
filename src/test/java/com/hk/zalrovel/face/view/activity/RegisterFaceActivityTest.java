/*
 * Drives face registration through RegisterFaceActivity for a device with no company and for one
 * bound to a company, covers the refused camera permission, and checks FaceServer's matching on
 * its own. The FaceTest helpers feed synthetic W×H frames that are passed to the engine as NV21.
 * The unbound case is checked against local feature and image files and the SQLite user table. The
 * bound case is checked against the server's student record and the face list screen.
 */
package com.hk.zalrovel.face.view.activity;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceInfo;
import com.hk.zalrovel.face.FaceTest;
import com.hk.zalrovel.face.faceserver.FaceServer;
import com.hk.zalrovel.face.helper.MyDatabaseHelper;
import com.pili.uiarch.utils.SharedPrefrenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterFaceActivityTest extends FaceTest {

    @Test
    public void unboundStoresFaceUnderName() throws Exception {
        addLocalMember(1, "小明");
        final RegisterFaceActivity activity = register(1, "小明", 1);
        show(activity, oval());
        assertTrue(dialogShows("小明"));
        assertTrue(new File(FaceServer.ROOT_PATH, FaceServer.SAVE_FEATURE_DIR + "/小明").exists());
        assertTrue(new File(FaceServer.ROOT_PATH, FaceServer.SAVE_IMG_DIR + "/小明.jpg").exists());
        SQLiteDatabase db = new MyDatabaseHelper(app, "faceinfo.db", null, 3).getReadableDatabase();
        Cursor cursor = db.rawQuery("select face from user where name = ?", new String[]{"小明"});
        cursor.moveToFirst();
        // After registration the member's user row holds 2 in its face column.
        assertEquals(2, cursor.getInt(0));
        db.close();
        // The activity is expected to finish only after the success dialog is dismissed, so the
        // wait comes after dismiss().
        dialogShowing("小明").dismiss();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    @Test
    public void boundUploadsFaceAndListShowsIt() throws Exception {
        bindDevice("星光幼儿园", "13800000001");
        int id = addMember(1, "小红", "", 0);
        registerFace(id, "小红", 1, oval());
        // The server record is fetched with the stored login token and must carry both an image id
        // and a model id once the upload is done.
        JSONObject student = call("/tencent/student/details", "token", SharedPrefrenceUtil.getString(app, "token", ""),
                "studentId", "" + id).getJSONObject("data");
        assertFalse(student.getString("faceImgId").isEmpty());
        assertFalse(student.getString("faceModelId").isEmpty());
        // A bound member's feature file is named "1_" plus the server id, not the bare name used
        // when unbound.
        assertTrue(new File(FaceServer.ROOT_PATH, FaceServer.SAVE_FEATURE_DIR + "/1_" + id).exists());

        final FaceInfoActivity info = Robolectric.buildActivity(FaceInfoActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(info.getWindow().getDecorView(), "已录入");
            }
        });
    }

    @Test
    public void cancelledCameraRequestLeaves() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        RegisterFaceActivity activity = register(1, "小明", 1);
        // An empty grantResults array, as when the permission request is cancelled, must be
        // handled as a refusal.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[0]);
        assertEquals("未获得相机权限，无法录入人脸", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void engineTellsPicturesApart() {
        FaceServer server = FaceServer.getInstance();
        server.init(app);
        byte[] oval = oval(), stripes = stripes();
        // Only the oval frame is registered, so a second extraction of it should score above 0.9,
        // while the stripes frame must fall below the match threshold.
        assertTrue(server.registerNv21(app, oval, W, H, face(oval), "oval"));
        assertTrue(server.getTopOfFaceLib(server.extractFeature(oval, W, H, face(oval))).getSimilar() > 0.9f);
        assertTrue(server.getTopOfFaceLib(server.extractFeature(stripes, W, H, face(stripes))).getSimilar() < FaceServer.SIMILAR_THRESHOLD);
    }

    /**
     * Detects faces with a fresh FaceEngine and returns the first one; a frame with no face makes
     * get(0) throw IndexOutOfBoundsException.
     */
    private static FaceInfo face(byte[] frame) {
        List<FaceInfo> faces = new ArrayList<>();
        new FaceEngine().detectFaces(frame, W, H, FaceEngine.CP_PAF_NV21, faces);
        return faces.get(0);
    }
}
