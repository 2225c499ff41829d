package com.lzy.okgo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the OkGo 2 network library (com.lzy.okgo.OkGo): one shared okhttp3 client with the
 * timeouts, interceptors and retry count set here; requests start from get(url) / post(url) and
 * deliver their callbacks on the Android main thread.
 */
public class OkGo {

    private static OkGo instance;

    private Application context;
    private OkHttpClient.Builder builder = new OkHttpClient.Builder();
    private OkHttpClient client;
    private Handler delivery = new Handler(Looper.getMainLooper());
    private CacheMode cacheMode = CacheMode.NO_CACHE;
    private long cacheTime = -1;
    private int retryCount = 0;

    private OkGo() {
    }

    public static synchronized void init(Application app) {
        instance = new OkGo();
        instance.context = app;
    }

    public static synchronized OkGo getInstance() {
        if (instance == null) {
            instance = new OkGo();
        }
        return instance;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<T>(url);
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<T>(url);
    }

    /** 连接超时，毫秒 */
    public OkGo setConnectTimeout(long millis) {
        builder.connectTimeout(millis, TimeUnit.MILLISECONDS);
        client = null;
        return this;
    }

    /** 读取超时，毫秒 */
    public OkGo setReadTimeOut(long millis) {
        builder.readTimeout(millis, TimeUnit.MILLISECONDS);
        client = null;
        return this;
    }

    /** 写入超时，毫秒 */
    public OkGo setWriteTimeOut(long millis) {
        builder.writeTimeout(millis, TimeUnit.MILLISECONDS);
        client = null;
        return this;
    }

    public OkGo addInterceptor(Interceptor interceptor) {
        builder.addInterceptor(interceptor);
        client = null;
        return this;
    }

    /**
     * Logs every request line and response status to the java.util.logging logger named tag at the
     * given level; with isLogException the failures are logged too.
     */
    public OkGo debug(String tag, final Level level, final boolean isLogException) {
        final Logger logger = Logger.getLogger(tag);
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                logger.log(level, "--> " + request.method() + " " + request.url());
                try {
                    Response response = chain.proceed(request);
                    logger.log(level, "<-- " + response.code() + " " + request.url());
                    return response;
                } catch (IOException e) {
                    if (isLogException) {
                        logger.log(level, "<-- 请求失败 " + request.url(), e);
                    }
                    throw e;
                }
            }
        });
        client = null;
        return this;
    }

    /** The stand-in keeps no cache, which is what NO_CACHE asks for. */
    public OkGo setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public OkGo setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
        return this;
    }

    /** How many times a request that failed on the network is sent again. */
    public OkGo setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    /** Cancels every queued and running call of the shared client. */
    public void cancelAll() {
        getOkHttpClient().dispatcher().cancelAll();
    }

    public synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = builder.build();
        }
        return client;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public Handler getDelivery() {
        return delivery;
    }
}
