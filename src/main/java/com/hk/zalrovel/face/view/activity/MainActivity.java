/*
 * Runs the main screen: it wires buttons to other activities, checks the server for a newer app
 * version, downloads, verifies and installs it, and loops a scan-line animation. onCreate binds
 * the views first, because every later step touches them. The update flow runs from initUpData
 * through UpdateDialog to DownLoadApk, then a completion receiver, an install-permission check,
 * hasSameSigner and finally InstallApk. The apkName constant ties these steps together: the
 * leftover file is deleted under that name, the download is saved under it, and the install path
 * is rebuilt from it. The "re" preference decides where the registration label and the info button
 * lead.
 */
package com.hk.zalrovel.face.view.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.hk.zalrovel.face.view.dialog.UpdateDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.BaseRequest;
import com.maning.updatelibrary.InstallUtils;
import com.pili.uiarch.utils.SharedPrefrenceUtil;
import com.pili.uiarch.widget.AlphaButton;
import com.pili.uiarch.widget.AlphaImageButton;
import com.pili.uiarch.widget.AlphaTextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Main screen activity. It relies on BaseActivity for the listener hook and startReflash, and on a
 * shared progress HUD for the approval request.
 */
public class MainActivity extends BaseActivity {
    /**
     * One file name shared by the stale-file delete, the download destination and both install
     * calls. Changing it in only one place would make the installer look for a file that was never
     * written.
     */
    private static String apkName = "faceClock.apk";
    private Animation mBottom2Top;
    private Animation mTop2Bottom;
    private Animation rotateAnimation;
    private AlphaTextView text_registe;
    private AlphaButton singer;
    private AlphaImageButton info;
    private AlphaImageButton record;
    private AlphaImageButton group;
    private KProgressHUD hud;
    private LinearLayout view_group;
    private ImageView image_cri;
    private ImageView image_line;
    private AlphaImageButton set;

    /**
     * The call order matters: initView must run before initUpData, initMainData and initAnimation,
     * because their callbacks and animations use the bound views and the HUD.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initUpData();
        initFile();
        initMainData();
        startReflash();
        initAnimation();
    }

    private void initView() {
        text_registe = findViewById(R.id.text_registe);
        singer = findViewById(R.id.singer);
        info = findViewById(R.id.info);
        record = findViewById(R.id.record);
        group = findViewById(R.id.group);
        view_group = findViewById(R.id.view_group);
        image_cri = findViewById(R.id.image_cri);
        image_line = findViewById(R.id.image_line);
        set = findViewById(R.id.set);
        // A single HUD instance is reused by every approval request: onBefore shows it and onAfter
        // hides it. Its dim amount of 0.5 half-darkens the screen behind the spinner.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setDimAmount(0.5f);

        // The base activity calls back through this listener. onSet supplies the label text, and
        // onChange shows the group row only while DensityUtils.isBindWX is true.
        setOnBaseActivityListener(new OnBaseActivityListener() {
            @Override
            public void onSet(String name) {
                text_registe.setText(name);
            }

            @Override
            public void onChange() {
                if (DensityUtils.isBindWX(MainActivity.this)) {
                    view_group.setVisibility(View.VISIBLE);
                } else {
                    view_group.setVisibility(View.GONE);
                }
            }
        });

        text_registe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The approval check runs only when isFastClick passes and the "re" preference is
                // empty. When "re" holds any value, tapping the label does nothing.
                if (DensityUtils.isFastClick()) {
                    if (SharedPrefrenceUtil.getString(MainActivity.this, "re", "").equals("")) {
                        initData();
                    }
                }
            }
        });
        singer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button uses a 1000 ms variant of the click gate. The other buttons use the
                // default isFastClick.
                if (DensityUtils.isFastClick(1000)) {
                    Intent intent = new Intent(MainActivity.this, RecognizeActivity.class);
                    startActivity(intent);
                }
            }
        });
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DensityUtils.isFastClick()) {
                    // An empty "re" opens FaceInfoActivity directly. Any stored value instead
                    // routes through FaceLoginActivity with type 1.
                    if (SharedPrefrenceUtil.getString(MainActivity.this, "re", "").equals("")) {
                        Intent intent = new Intent(MainActivity.this, FaceInfoActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainActivity.this, FaceLoginActivity.class);
                        intent.putExtra("type", 1);
                        startActivity(intent);
                    }
                }
            }
        });
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DensityUtils.isFastClick()) {
                    Intent intent = new Intent(MainActivity.this, AccountActivity.class);
                    startActivity(intent);
                }
            }
        });
        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DensityUtils.isFastClick()) {
                    Intent intent = new Intent(MainActivity.this, GroupActivity.class);
                    startActivity(intent);
                }
            }
        });
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DensityUtils.isFastClick()) {
                    Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                    // The settings screen receives whatever the label currently shows, which is
                    // the name set by onSet or the login text from onRestart.
                    intent.putExtra("cropName",text_registe.getText().toString());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Asks the server for the approval state of this device, keyed by DensityUtils.getImei. A code
     * of 200 with empty data opens registration choice. Non-empty data opens the examine screen
     * with corpName and id. Any other code shows the server's msg.
     */
    private void initData() {
        HttpUtil.getApproval(DensityUtils.getImei(this), new StringCallback() {
            @Override
            public void onBefore(BaseRequest request) {
                hud.show();
            }

            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("code") == 200) {
                        // optString returns an empty string when "data" is absent or empty. A
                        // present object yields its JSON text instead, so the else branch can read
                        // fields from it with getJSONObject.
                        if (jsonObject.optString("data").equals("")) {
                            Intent intent = new Intent(MainActivity.this, ChoiseRegisterAcitivty.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(MainActivity.this, RegisterResultExamineActivity.class);
                            intent.putExtra("company", jsonObject.getJSONObject("data").optString("corpName"));
                            intent.putExtra("approvalId", jsonObject.getJSONObject("data").optString("id"));
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(MainActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(MainActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }

            // onAfter runs after both success and error, so the HUD shown in onBefore is always
            // dismissed.
            @Override
            public void onAfter(String s, Exception e) {
                hud.dismiss();
            }

        });
    }

    /**
     * Deletes any APK left from an earlier download, then asks the server for update info with
     * argument 1. An update prompt appears only when the reported version string differs from the
     * installed versionName.
     */
    private void initUpData() {
        try {
            File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName);
            // The old file is cleared before any new download starts. This keeps the fixed install
            // path from pointing at a stale APK.
            if (apk.exists() && apk.isFile()) {
                apk.delete();
            }
            HttpUtil.getUpdate(1, new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.optInt("code") == 200) {
                            if (TextUtils.isEmpty(jsonObject.optString("data"))) {
                                return;
                            }
                            PackageManager packageManager = getPackageManager();
                            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
                            // The comparison is plain string equality, not an ordering. For
                            // example, server "1.2.0" against installed "1.2.1" still differs and
                            // shows the dialog, while an identical string returns silently.
                            if (jsonObject.getJSONObject("data").optString("version").equals(packInfo.versionName)) {
                                return;
                            } else {
                                final String url = jsonObject.getJSONObject("data").optString("apkUrl");
                                String content = jsonObject.getJSONObject("data").optString("content");
                                UpdateDialog updateDialog = new UpdateDialog(MainActivity.this);
                                updateDialog.setContent(content);
                                updateDialog.setVersion("v" + jsonObject.getJSONObject("data").optString("version"));
                                // The dialog is shown before its click listener is attached. The
                                // listener is set in the same call on the main thread, so it is in
                                // place before any tap can be handled.
                                updateDialog.getDialog().show();
                                updateDialog.setOnDialogClickListener(new UpdateDialog.OnDialogClickListener() {
                                    @Override
                                    public void onUpdate() {
                                        // The URL was captured as final when the dialog was built.
                                        // An empty apkUrl only produces a toast, and no download
                                        // is queued.
                                        if (TextUtils.isEmpty(url)) {
                                            Toast.makeText(MainActivity.this, "下载地址为空", Toast.LENGTH_SHORT).show();
                                        } else {
                                            DownLoadApk(url);
                                        }
                                    }
                                });
                            }
                        } else {
                            Toast.makeText(MainActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    Toast.makeText(MainActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The two translations chain into each other through their end listeners. Each leg is a 1300
     * ms linear move measured in fractions of the parent's height. With fillAfter, the line holds
     * its end position until the next leg starts.
     */
    private void initAnimation() {
        //扫描线在父布局高度范围内上下往复移动
        mTop2Bottom = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_PARENT, -0.16f, Animation.RELATIVE_TO_PARENT, 0.12f);
        mBottom2Top = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_PARENT, 0.12f, Animation.RELATIVE_TO_PARENT, -0.14f);
        mBottom2Top.setRepeatMode(Animation.RESTART);
        mBottom2Top.setInterpolator(new LinearInterpolator());
        mBottom2Top.setDuration(1300L);
        mBottom2Top.setFillEnabled(true);
        mBottom2Top.setFillAfter(true);
        mBottom2Top.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the upward leg ends, the downward leg starts. Together with the matching
                // listener below, this keeps the line moving for as long as the view runs the
                // animations.
                image_line.startAnimation(mTop2Bottom);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mTop2Bottom.setRepeatMode(Animation.RESTART);
        mTop2Bottom.setInterpolator(new LinearInterpolator());
        mTop2Bottom.setDuration(1300L);
        mTop2Bottom.setFillEnabled(true);
        mTop2Bottom.setFillAfter(true);
        mTop2Bottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                image_line.startAnimation(mBottom2Top);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Starts the loop with the downward leg. image_line must already be bound by initView.
        image_line.startAnimation(mTop2Bottom);
    }


    /**
     * When the screen comes back to the front, an empty "re" resets the label to the login text
     * and hides the group row. Otherwise startReflash runs again.
     */
    @Override
    protected void onRestart() {
        if (SharedPrefrenceUtil.getString(this, "re", "").equals("")) {
            text_registe.setText("登录");
            view_group.setVisibility(View.GONE);
        } else {
            startReflash();
        }
        super.onRestart();
    }

    /**
     * Queues the APK with the system DownloadManager into the public Downloads folder under
     * apkName. A notification stays visible after completion. A receiver registered here waits for
     * the completion broadcast of this download and then starts installation.
     */
    private void DownLoadApk(String url) {
        Toast.makeText(this, "开始下载，可在任务栏查看", Toast.LENGTH_SHORT).show();
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        //设置下载地址
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        //设置文件存放路径，放在公共下载目录下面
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);


        //设置下载描述
        request.setDescription("晨鹭下载");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The APK MIME type is set so the system treats the finished file as an installable
        // package.
        request.setMimeType("application/vnd.android.package-archive");
        // The ID returned by enqueue is the only link between this request and later completion
        // broadcasts.
        final long refernece = downloadManager.enqueue(request);
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other downloads carry a different ID and are ignored. A missing
                // extra yields -1, which never equals a queued ID.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (refernece == id) {
                    // The receiver unregisters itself on the first matching broadcast, so a single
                    // download triggers only one install attempt.
                    unregisterReceiver(this);
                    //下载成功后，我们进行安装
                    InstallUtils.checkInstallPermission(MainActivity.this, new InstallUtils.InstallPermissionCallBack() {
                        @Override
                        public void onGranted() {
                            InstallApk(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName).getPath());
                        }

                        @Override
                        public void onDenied() {
                            // When install permission is missing, this dialog offers the settings
                            // screen. Cancel just closes it, and nothing is installed.
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("温馨提示")
                                    .setMessage("必须授权才能安装APK，请设置允许安装")
                                    .setNegativeButton("取消", null)
                                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            InstallUtils.openInstallPermissionSetting(MainActivity.this, new InstallUtils.InstallPermissionCallBack() {
                                                @Override
                                                public void onGranted() {
                                                    // After permission is granted in settings, the same
                                                    // fixed path is installed.
                                                    InstallApk(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName).getPath());
                                                }

                                                @Override
                                                public void onDenied() {
                                                    Toast.makeText(MainActivity.this, "取消授权将会影响安装", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }).create().show();
                        }
                    });
                }
            }
        }, intentFilter);

    }

    /**
     * Overrides the BaseActivity permission hook with no action. This screen does not react to
     * permission results.
     */
    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {

    }

    /**
     * Returns true only when the APK at path has this app's package name and the same set of
     * signing certificates as the installed app. A null archive, a different package name, an
     * empty or missing signature array, or any exception all return false.
     */
    private boolean hasSameSigner(String path) {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo archive = packageManager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            // getPackageArchiveInfo returns null for a file it cannot parse, such as a partial or
            // corrupt download. That case is rejected here.
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSignatures = archive.signatures;
            Signature[] installedSignatures = installed.signatures;
            if (archiveSignatures == null || archiveSignatures.length == 0
                    || installedSignatures == null || installedSignatures.length == 0) {
                return false;
            }
            // Both arrays are turned into sets, so order and duplicates do not matter. For
            // example, archive {A, B} matches installed {B, A}, but {A} does not match {A, B}.
            return new HashSet<>(Arrays.asList(archiveSignatures)).equals(new HashSet<>(Arrays.asList(installedSignatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Installation goes ahead only after hasSameSigner passes. A failed check shows a toast and
     * returns before InstallUtils is called.
     */
    public void InstallApk(String path) {
        if (!hasSameSigner(path)) {
            Toast.makeText(MainActivity.this, "安装包校验失败", Toast.LENGTH_SHORT).show();
            return;
        }
        InstallUtils.installAPK(MainActivity.this, path, new InstallUtils.InstallCallBack() {
            @Override
            public void onSuccess() {
                Toast.makeText(MainActivity.this, "正在安装新版晨鹭考勤", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(Exception e) {
                // The failure toast includes the exception's text, so the cause shows on screen.
                Toast.makeText(MainActivity.this, "安装失败:" + e.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
