package com.lzy.okgo.callback;

import com.lzy.okgo.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Stand-in for OkGo 2's callback base (com.lzy.okgo.callback.AbsCallback): convertSuccess turns
 * the response into T on okhttp's thread; onSuccess or onError, then onAfter, run on the main
 * thread; onBefore runs when the request is executed.
 */
@SuppressWarnings("rawtypes")
public abstract class AbsCallback<T> {

    public void onBefore(BaseRequest request) {
    }

    public abstract T convertSuccess(Response response) throws Exception;

    public abstract void onSuccess(T t, Call call, Response response);

    /** response is null when no response arrived (network failure). */
    public void onError(Call call, Response response, Exception e) {
    }

    /** t is null and e set after an error; e is null after a success. */
    public void onAfter(T t, Exception e) {
    }
}
