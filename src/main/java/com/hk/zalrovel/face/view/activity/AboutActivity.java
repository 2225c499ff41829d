/*
 * Shows the installed version and handles self-update from a remote release record. On start,
 * initDate reads the installed versionName and asks HttpUtil.getUpdate(1, ...) for the latest
 * release, setting the update label from the reply. Tapping the update row runs the same request
 * through initUpData under a progress HUD and, on a differing version, opens an UpdateDialog.
 * Confirming it makes DownLoadApk enqueue a DownloadManager download into the public Downloads
 * folder, then wait for that download's completion broadcast, check install permission and call
 * InstallApk. The static apkName ties together the file that is deleted, downloaded and installed.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

    private TextView titleView, version, update_text;
    private ImageView btn_back;
    private RelativeLayout update, privacy;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // initView must run first, because initDate's callback writes into the version and
        // update_text views that it looks up.
        initView();
        initDate();
    }

    private void initView() {
        titleView = findViewById(R.id.titleView);
        btn_back = findViewById(R.id.btn_back);
        version = findViewById(R.id.version);
        update_text = findViewById(R.id.update_text);
        update = findViewById(R.id.update);
        privacy = findViewById(R.id.privacy);

        titleView.setText("关于示例人脸考勤");
        // The HUD built here is shared with initUpData, whose onBefore shows it and onAfter
        // dismisses it, so it must exist before the update row can be tapped.
        hud = KProgressHUD.create(AboutActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setDimAmount(0.5f);
        hud.setLabel("检查更新");

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The update check starts only when DensityUtils.isFastClick() returns true;
                // otherwise the tap is ignored.
                if (DensityUtils.isFastClick()) {
                    initUpData();
                }
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The privacy page opens in WebActivity, which receives the address through the
                // "url" extra, under the same isFastClick gate as the update row.
                if (DensityUtils.isFastClick()) {
                    Intent intent = new Intent(AboutActivity.this, WebActivity.class);
                    intent.putExtra("url", "https://app.example/privacyPolicy.html");
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The label is written only when the reply's code is 200; any other code, a parse error or a
     * network error leaves it with its layout text.
     */
    private void initDate() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText("v" + packageInfo.versionName);

            HttpUtil.getUpdate(1, new StringCallback() {
                @Override
                public void onSuccess(String result, Call call, Response response) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.optInt("code") == 200) {
                            // optString returns an empty string for a missing key, so a reply
                            // without data counts as already up to date.
                            if (TextUtils.isEmpty(jsonObject.optString("data"))) {
                                update_text.setText("当前已是最新版本");
                            } else {
                                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                // Versions are compared as exact strings: server "1.2.0" against
                                // installed "1.2.0" reads as current, while "1.2.1" yields the
                                // label "升级至V1.2.1版本". Any difference, including an older server
                                // version, is offered as an upgrade.
                                if (jsonObject.getJSONObject("data").optString("version").equals(packageInfo.versionName)) {
                                    update_text.setText("当前已是最新版本");
                                } else {
                                    update_text.setText("升级至V" + jsonObject.getJSONObject("data").optString("version") + "版本");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    // A failed request only shows a toast; the version text set above stays.
                    Toast.makeText(AboutActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private KProgressHUD hud;

    /**
     * Any earlier downloaded file at the shared path is deleted before the request, so
     * DownloadManager can write to the same name again.
     */
    private void initUpData() {
        try {
            File downloadFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName);
            if (downloadFile.exists() && downloadFile.isFile()) {
                downloadFile.delete();
            }

            HttpUtil.getUpdate(1, new StringCallback() {

                @Override
                public void onBefore(BaseRequest request) {
                    // onBefore and onAfter pair up, so the HUD closes after both success and
                    // error.
                    hud.show();
                }

                @Override
                public void onSuccess(String result, Call call, Response response) {

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.optInt("code") == 200) {
                            // An empty data field ends the check with no message; onAfter still
                            // dismisses the HUD.
                            if (TextUtils.isEmpty(jsonObject.optString("data")))
                                return;
                            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            if (jsonObject.getJSONObject("data").optString("version").equals(packageInfo.versionName)) {
                                Toast.makeText(AboutActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
                            } else {
                                // The download address is captured here but checked only when the
                                // user confirms in the dialog.
                                String url = jsonObject.getJSONObject("data").optString("apkUrl");
                                String content = jsonObject.getJSONObject("data").optString("content");
                                UpdateDialog dialog = new UpdateDialog(AboutActivity.this);
                                dialog.setContent(content);
                                dialog.setVersion("v" + jsonObject.getJSONObject("data").optString("version"));
                                dialog.getDialog().show();
                                dialog.setOnDialogClickListener(new UpdateDialog.OnDialogClickListener() {
                                    @Override
                                    public void onUpdate() {
                                        // An empty apkUrl shows a toast instead of starting a
                                        // download.
                                        if (TextUtils.isEmpty(url)) {
                                            Toast.makeText(AboutActivity.this, "下载地址为空", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        DownLoadApk(url);
                                    }
                                });
                            }
                        } else {
                            // A non-200 code shows the server's msg text.
                            Toast.makeText(AboutActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    Toast.makeText(AboutActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAfter(String s, Exception e) {
                    hud.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One file name is used for the pre-delete, the download destination and both install calls,
     * so all of them point at the same file.
     */
    private static String apkName = "faceClock.apk";

    /**
     * Enqueues the download and registers a receiver for completion. Each call registers its own
     * receiver, which stays bound to the id returned by enqueue.
     */
    private void DownLoadApk(String url) {
        Toast.makeText(AboutActivity.this, "开始下载，可在任务栏查看", Toast.LENGTH_SHORT).show();

        // 获取系统下载管理器
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // 设置下载链接
        Uri uri = Uri.parse(url);
        // 创建请求
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // 将文件保存到手机存储卡的download目录中
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
        // 设置通知栏提示的描述
        request.setDescription("示例下载");
        // 设置下载完成后通知栏提示可见
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // 设置文件类型
        request.setMimeType("application/vnd.android.package-archive");
        // 获得下载id
        long refernece = downloadManager.enqueue(request);

        // ACTION_DOWNLOAD_COMPLETE is broadcast for any finished download, so the receiver
        // compares ids before acting.
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The default of -1 makes an intent without the id extra fall through the check.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (refernece == id) {
                    // Unregistering on the first match means this receiver handles its download
                    // exactly once.
                    unregisterReceiver(this);
                    //开始安装
                    InstallUtils.checkInstallPermission(AboutActivity.this, new InstallUtils.InstallPermissionCallBack() {
                        @Override
                        public void onGranted() {
                            // The path is rebuilt from apkName, the same location DownLoadApk
                            // chose as the destination.
                            InstallApk(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName).getPath());
                        }

                        @Override
                        public void onDenied() {
                            // On refusal, the user may cancel, which does nothing, or open the
                            // install-permission settings.
                            AlertDialog alertDialog = new AlertDialog.Builder(AboutActivity.this)
                                    .setTitle("温馨提示")
                                    .setMessage("必须授权才能安装APK，请设置允许安装")
                                    .setNegativeButton("取消", null)
                                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // If permission is granted from settings, the same
                                            // downloaded file is installed; otherwise a toast
                                            // warns that installation is affected.
                                            InstallUtils.openInstallPermissionSetting(AboutActivity.this, new InstallUtils.InstallPermissionCallBack() {
                                                @Override
                                                public void onGranted() {
                                                    InstallApk(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName).getPath());
                                                }

                                                @Override
                                                public void onDenied() {
                                                    Toast.makeText(AboutActivity.this, "取消授权将会影响安装", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }).create();
                            alertDialog.show();
                        }
                    });


                }
            }
        };
        // 注册广播监听系统的下载完成事件。
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Passes the APK path to InstallUtils.installAPK; success shows a toast, and failure shows a
     * toast that includes the exception text.
     */
    public void InstallApk(String apkPath) {
        InstallUtils.installAPK(AboutActivity.this, apkPath, new InstallUtils.InstallCallBack() {
            @Override
            public void onSuccess() {
                Toast.makeText(AboutActivity.this, "正在安装新版示例考勤", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(Exception e) {
                Toast.makeText(AboutActivity.this, "安装失败:" + e.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Required by BaseActivity; this screen does nothing after a permission request.
     */
    @Override
    void afterRequestPermission(int requestCode, boolean isPermissionRequestSuccess) {

    }
}
