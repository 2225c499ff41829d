/*
 * Only the callback form of execute exists, and retries always follow OkGo's global retry count.
 * The library's request also offers a synchronous execute() and per-request cacheKey and
 * cacheMode, which are absent here.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for OkGo 2's request base (com.lzy.okgo.request.BaseRequest): collects params, headers
 * and a tag, then execute runs the call on okhttp's async dispatcher, sends it again on a network
 * failure up to OkGo's retry count, and delivers onSuccess/onError and then onAfter on the main
 * thread. onBefore runs at once on the thread that calls execute.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class BaseRequest<T, R extends BaseRequest> {

    protected String url;
    protected Object tag;
    protected LinkedHashMap<String, String> params = new LinkedHashMap<>();
    protected LinkedHashMap<String, File> fileParams = new LinkedHashMap<>();
    protected Headers.Builder headers = new Headers.Builder();

    public BaseRequest(String url) {
        this.url = url;
    }

    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    public R params(String key, int value) {
        params.put(key, String.valueOf(value));
        return (R) this;
    }

    public R params(String key, File file) {
        fileParams.put(key, file);
        return (R) this;
    }

    public R headers(String key, String value) {
        headers.set(key, value);
        return (R) this;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    /** The url and method of the request, with its params. */
    protected abstract Request.Builder generateRequest();

    public void execute(final AbsCallback<T> callback) {
        callback.onBefore(this);
        Request request = generateRequest().headers(headers.build()).tag(tag).build();
        enqueue(OkGo.getInstance().getOkHttpClient().newCall(request), 0, callback);
    }

    private void enqueue(Call call, final int retried, final AbsCallback<T> callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled() && retried < OkGo.getInstance().getRetryCount()) {
                    enqueue(call.clone(), retried + 1, callback);
                    return;
                }
                sendError(call, null, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IllegalStateException("服务器响应异常，响应码：" + response.code());
                    }
                    T t = callback.convertSuccess(response);
                    sendSuccess(call, response, t, callback);
                } catch (Exception e) {
                    sendError(call, response, e, callback);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void sendSuccess(final Call call, final Response response, final T t, final AbsCallback<T> callback) {
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(t, call, response);
                callback.onAfter(t, null);
            }
        });
    }

    private void sendError(final Call call, final Response response, final Exception e, final AbsCallback<T> callback) {
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, response, e);
                callback.onAfter(null, e);
            }
        });
    }
}
