package com.lzy.okgo.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import okhttp3.Response;

/**
 * Stand-in for OkGo 2's BitmapCallback (com.lzy.okgo.callback.BitmapCallback): decodes the body
 * with BitmapFactory; a body that is no picture ends in onError.
 */
public abstract class BitmapCallback extends AbsCallback<Bitmap> {

    @Override
    public Bitmap convertSuccess(Response response) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
        if (bitmap == null) {
            throw new IllegalStateException("图片解码失败");
        }
        return bitmap;
    }
}
