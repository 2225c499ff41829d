/*
 * Shared base screen that styles the window, starts crash reporting, builds a broker connection
 * factory and opens the local face database in onCreate. startReflash sends the device IMEI to the
 * server, caches the reply, informs the listener and passes the returned corp id to startReciver.
 * startReciver opens a broker connection on a worker thread and consumes a per-device queue bound
 * to that corp's routing key. Each delivery posts to BaseHandler, which calls initMainData on the
 * handler's thread. initMainData fetches the person list, then downloadFile fetches images and
 * feature files while saveDatabase rewrites the user table. Writes to mqConnection happen under
 * the activity's monitor, shared by the consumer thread and onDestroy.
 */
package com.hk.zalrovel.face.view.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.helper.MyDatabaseHelper;
import com.hk.zalrovel.face.util.DensityUtils;
import com.hk.zalrovel.face.util.HttpUtil;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.pili.uiarch.utils.SharedPrefrenceUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Replaced by initMQ on every connectivity broadcast; a startReciver thread uses whichever
     * factory is current when it runs.
     */
    public ConnectionFactory factory;
    private OnBaseActivityListener onBaseActivityListener;
    /**
     * The queue name gets the device IMEI and the routing key gets the corp id, so corp id 42
     * binds the key student.sync.42 on the exchange below.
     */
    private static final String STUDENT_UPDATE_ROUTING_KEY_PREFIX = "student.sync.";
    private static final String STUDENT_UPDATE_QUEUE_NAME_PREFIX = "student.sync.queue.";
    private static final String STUDENT_UPDATE_EXCHANGE = "student.sync.exchange";
    /**
     * Created last in onCreate, on the main thread, so consumer deliveries are handled on that
     * thread's looper.
     */
    private BaseHandler baseHandler;
    // The broker connection of the last startReciver, and the corp id it listens for.
    private Connection mqConnection;
    /**
     * Stays null until the first startReciver, so the network receiver never starts a listener
     * that nobody asked for.
     */
    private Long mqId;
    /**
     * Opens faceinfo.db at schema version 3; saveDatabase writes its user table.
     */
    public MyDatabaseHelper MyHelper;
    /**
     * Filled lazily with the app-specific external "face" directory by initFile or downloadFile;
     * the two subpaths below are appended to it.
     */
    private String ROOT_PATH;
    private String SAVE_IMG_DIR = File.separator + "register" + File.separator + "imgs";
    private String SAVE_FEATURE_DIR = File.separator + "register" + File.separator + "features";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A translucent status bar with light-bar flag lets content draw under the bar with dark
        // icons.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Crash reporting starts with debug mode off; startReflash later tags reports with the
        // corp id.
        CrashReport.initCrashReport(getApplicationContext(), "BUGLY_APP_ID_PLACEHOLDER", false);
        adaptationLollipop();
        // The factory must exist before any startReciver thread calls newConnection.
        initMQ();
        initDataBase();
        baseHandler = new BaseHandler(this);
    }

    /**
     * Builds a fresh factory for the "edu" virtual host on the default AMQP port (5672) with
     * automatic recovery, so connections made from it reconnect themselves; it opens nothing
     * itself.
     */
    private void initMQ() {
        factory = new ConnectionFactory();
        factory.setHost("mq.example");
        factory.setVirtualHost("edu");
        factory.setPort(ConnectionFactory.DEFAULT_AMQP_PORT);
        factory.setUsername("MQ_USERNAME_PLACEHOLDER");
        factory.setPassword("MQ_PASSWORD_PLACEHOLDER");
        factory.setAutomaticRecoveryEnabled(true);
    }

    private NetChangeReceiver netChangeReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is registered on each resume and unregistered in onPause, so these two
        // calls must stay paired.
        netChangeReceiver = new NetChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(netChangeReceiver, intentFilter);
    }


    private void initDataBase() {
        MyHelper = new MyDatabaseHelper(this, "faceinfo.db", null, 3);
    }


    public class NetChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity change, up or down, swaps in a fresh factory. Connections already
            // opened keep the settings they were made with; a listener with no open connection
            // starts again.
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                initMQ();
                if (mqId != null && (mqConnection == null || !mqConnection.isOpen())) {
                    startReciver(mqId);
                }
            }
        }
    }

    /**
     * Only on API 21 and below does the decor view get the background colour resource; newer
     * versions keep the theme's.
     */
    private void adaptationLollipop() {
        View decorView = getWindow().getDecorView();
        if (decorView != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            decorView.setBackgroundResource(R.color.background);
        }

    }

    /**
     * Returns true only if every permission is granted, and true for null or an empty array; e.g.
     * CAMERA granted and STORAGE denied gives true & false = false. The loop checks all entries
     * without stopping early.
     */
    protected boolean checkPermissions(String[] permissions) {
        if (permissions == null || permissions.length == 0) return true;
        boolean flag = true;
        for (String p : permissions) {
            flag &= (ContextCompat.checkSelfPermission(this, p)
                    == PackageManager.PERMISSION_GRANTED);
        }
        return flag;
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // A non-default font scale makes getResources reset the configuration, so text keeps its
        // default size whatever the system setting.
        if (newConfig.fontScale != 1) {//非默认值
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, such as a cancelled request, reports not granted.
        boolean flag = grantResults.length > 0;
        for (int r : grantResults) {
            flag &= (r == PackageManager.PERMISSION_GRANTED);
        }
        // Subclasses get one verdict for the whole request; results [GRANTED, DENIED] give
        // isAllGranted false.
        afterRequestPermission(requestCode, flag);
    }

    /**
     * Package-private, so only subclasses in this package can implement it; every concrete screen
     * must define it, even empty.
     */
    abstract void afterRequestPermission(int requestCode, boolean isAllGranted);

    //发送请求
    public void startReflash() {
        // On code 200 the whole data object is cached as JSON text under preference key "re"; any
        // other code stores an empty string there instead.
        HttpUtil.init(DensityUtils.getImei(this), new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("code") == 200) {
                        SharedPrefrenceUtil.putString(BaseActivity.this, "re", jsonObject.optString("data"));
                        // qycorpId is read as a long for the routing key and as text for the crash
                        // user id; a missing field gives 0 and an empty string.
                        long id = jsonObject.getJSONObject("data").optLong("qycorpId");
                        CrashReport.setUserId(jsonObject.getJSONObject("data").optString("qycorpId"));

                        if (onBaseActivityListener != null) {
                            onBaseActivityListener.onSet(jsonObject.getJSONObject("data").optString("qyCorpName"));
                            onBaseActivityListener.onChange();
                        }
                        // Each successful response opens a connection and consumer in place of the
                        // last one.
                        startReciver(id);
                    } else {
                        SharedPrefrenceUtil.putString(BaseActivity.this, "re", "");
                        if (onBaseActivityListener != null) {
                            onBaseActivityListener.onSet("登录");
                            onBaseActivityListener.onChange();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                // On failure only a toast is shown; the cached preference and any running listener
                // are left as they were.
                Toast.makeText(BaseActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Entry for subclasses that already hold a corp id and want to skip the registration request.
     */
    public void startMqServer(long id) {
        startReciver(id);
    }

    private void startReciver(long id) {
        // Set on the calling thread before the worker starts, so the network receiver can retry
        // with this id even if the connection attempt fails.
        mqId = id;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // newConnection does blocking network I/O, hence the worker thread; a failure
                    // here is caught below and leaves mqConnection as it was.
                    Connection connection = factory.newConnection();
                    synchronized (BaseActivity.this) {
                        // The new connection replaces the one before it; a destroyed screen keeps
                        // none.
                        if (mqConnection != null) mqConnection.abort();
                        mqConnection = connection;
                        if (isDestroyed()) connection.abort();
                    }
                    Channel channel = connection.createChannel();
                    String queueName = STUDENT_UPDATE_QUEUE_NAME_PREFIX + DensityUtils.getImei(BaseActivity.this);
                    String routingKey = STUDENT_UPDATE_ROUTING_KEY_PREFIX + id;
                    // The queue is durable, not exclusive and not auto-deleted, so it outlives
                    // this connection; e.g. IMEI X and corp 42 give queue student.sync.queue.X
                    // bound with key student.sync.42.
                    channel.queueDeclare(queueName, true, false, false, null);
                    channel.queueBind(queueName, STUDENT_UPDATE_EXCHANGE, routingKey);

                    // Auto-acknowledge is on, so each message counts as handled once delivered,
                    // whatever the reload does.
                    channel.basicConsume(queueName, true, new DefaultConsumer(channel) {
                        @Override
                        public void handleDelivery(String consumerTag, Envelope envelope,
                                                   AMQP.BasicProperties properties, byte[] body)
                                throws IOException {
                            try {
                                String msg = new String(body, "utf-8");
                                Log.d("BaseActivity", "msg = " + msg);
                                // The body is only logged; every delivery posts one empty message
                                // that triggers a full reload.
                                baseHandler.sendMessage(Message.obtain());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("BaseActivity", "Connection broken: " + e.getClass().getName());
                }
            }
        }).start();
    }


    public void setOnBaseActivityListener(OnBaseActivityListener onBaseActivityListener) {
        this.onBaseActivityListener = onBaseActivityListener;
    }

    /**
     * onSet receives the corp name, or a fixed label when the server answers with another code;
     * onChange follows each onSet.
     */
    public interface OnBaseActivityListener {
        void onChange();

        void onSet(String name);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // While paused, connectivity changes go unseen and no reconnect is attempted.
        unregisterReceiver(netChangeReceiver);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing talks to the broker, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (BaseActivity.this) {
                    // Locking together with startReciver means a connection finishing after this
                    // point sees isDestroyed and aborts itself.
                    if (mqConnection != null) mqConnection.abort();
                }
            }
        }).start();
    }


    /**
     * Static with a weak reference so a queued message does not hold a destroyed activity in
     * memory.
     */
    private static class BaseHandler extends Handler {

        private WeakReference<BaseActivity> weakReference;

        private BaseHandler(BaseActivity baseActivity) {
            weakReference = new WeakReference<>(baseActivity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            weakReference.get().updataFile();
        }
    }

    /**
     * Target of every broker message; subclasses may override it to change what a message
     * triggers.
     */
    public void updataFile() {
        initMainData();
    }


    /**
     * Deletes the whole face directory, then recreates the empty ROOT_PATH/register/imgs and
     * ROOT_PATH/register/features folders, so nothing downloaded earlier remains.
     */
    public void initFile() {
        if (ROOT_PATH == null) {
            ROOT_PATH = getExternalFilesDir("face").getAbsolutePath();//应用目录下的files目录/
        }
        DensityUtils.deleteDirWihtFile(new File(ROOT_PATH));
        File imgdir = new File(ROOT_PATH + SAVE_IMG_DIR);
        File featureDir = new File(ROOT_PATH + SAVE_FEATURE_DIR);
        if (!imgdir.exists() || !imgdir.isDirectory()) {
            imgdir.mkdirs();
        }
        if (!featureDir.exists() || !featureDir.isDirectory()) {
            featureDir.mkdirs();
        }
    }






    /**
     * Only code 200 with a non-empty data array replaces local data; an empty list leaves earlier
     * files and rows in place.
     */
    public void initMainData() {
        HttpUtil.getFlies(DensityUtils.getImei(this), new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optInt("code") == 200) {
                        final JSONArray jsonArray = jsonObject.getJSONArray("data");
                        if(jsonArray.length() != 0) {
                            // downloadFile only hands work to another thread, so saveDatabase runs
                            // while downloads are still starting.
                            downloadFile(jsonArray);
                            saveDatabase(jsonArray);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                Toast.makeText(BaseActivity.this, "网络开小差了(T_T)~", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void downloadFile(final JSONArray jsonArray) {

        // Core size 0, no upper bound and a SynchronousQueue give each task its own thread at
        // once; idle threads end after 60 seconds. A new pool is made per call for a single task.
        MyThreadPoolExecutor executor = new MyThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ROOT_PATH == null) {
                        ROOT_PATH = getExternalFilesDir("face").getAbsolutePath();//应用目录下的files目录/
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Files are named type_id, e.g. type 1 and id 7 give 1_7.jpg in imgs and
                        // 1_7 with no extension in features.
                        String name = jsonObject.optInt("type") + "_" + jsonObject.optInt("id");
                        // A missing URL reads as an empty string, so that download is skipped.
                        if (!jsonObject.optString("faceImgUrl").equals("")) {
                            HttpUtil.download(jsonObject.optString("faceImgUrl"), new FileCallback(ROOT_PATH + SAVE_IMG_DIR, name + ".jpg") {
                                @Override
                                public void onSuccess(File file, Call call, Response response) {

                                }

                                @Override
                                public void onError(Call call, Response response, Exception e) {
                                    Log.e("BaseActivity", "网络开小差了(T_T)~");
                                    Toast.makeText(BaseActivity.this, "下载人脸数据失败：" + e.toString(), Toast.LENGTH_SHORT).show();
                                }

                            });
                        }

                        if (!jsonObject.optString("faceModelUrl").equals("")) {
                            HttpUtil.download(jsonObject.optString("faceModelUrl"), new FileCallback(ROOT_PATH + SAVE_FEATURE_DIR, name) {
                                @Override
                                public void onSuccess(File file, Call call, Response response) {

                                }

                                @Override
                                public void onError(Call call, Response response, Exception e) {
                                    Log.e("BaseActivity", "网络开小差了(T_T)~");
                                    Toast.makeText(BaseActivity.this, "下载人脸数据失败：" + e.toString(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }



    /**
     * Replaces the user table wholesale: all rows are deleted, then one is inserted per array
     * element. The shared ContentValues is safe to reuse because each pass sets every column
     * again.
     */
    public void saveDatabase(JSONArray jsonArray) {
        try {

            ContentValues cv = new ContentValues();
            SQLiteDatabase db = MyHelper.getWritableDatabase();
            db.delete("user", null, null);
            for (int i = 0; i < jsonArray.length(); i++) {

                cv.put("uid", jsonArray.getJSONObject(i).optInt("id"));
                cv.put("userid", jsonArray.getJSONObject(i).optInt("userId"));
                cv.put("name", jsonArray.getJSONObject(i).optString("name"));
                // Gender "1" and "2" become the two text labels; any other value, including an
                // empty string for a missing field, is stored as given, e.g. "3" stays "3".
                if (jsonArray.getJSONObject(i).optString("gender").equals("1") || jsonArray.getJSONObject(i).optString("gender").equals("2")) {
                    if (jsonArray.getJSONObject(i).optInt("gender") == 1) {
                        cv.put("gander", "男");
                    } else if (jsonArray.getJSONObject(i).optInt("gender") == 2) {
                        cv.put("gander", "女");
                    }
                } else {
                    cv.put("gander", jsonArray.getJSONObject(i).optString("gender"));
                }
                cv.put("birthday", jsonArray.getJSONObject(i).optString("birthday"));
                cv.put("mobile", jsonArray.getJSONObject(i).optString("mobile"));
                // Server field isAdminstrator maps to column isManager, and avatar keeps the
                // remote image URL rather than the local file path.
                cv.put("isManager", jsonArray.getJSONObject(i).optInt("isAdminstrator"));
                cv.put("type", jsonArray.getJSONObject(i).optInt("type"));
                cv.put("avatar", jsonArray.getJSONObject(i).optString("faceImgUrl"));
                db.insert("user", null, cv);
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds no behaviour; afterExecute only defers to the base class.
     */
    private static class MyThreadPoolExecutor extends ThreadPoolExecutor {
        public MyThreadPoolExecutor(int corePoolSize,
                                    int maximumPoolSize,
                                    long keepAliveTime,
                                    TimeUnit unit,
                                    BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
        }
    }
}
