/*
 * Writes the request, the response and the elapsed time to a supplied Logger, with the amount of
 * detail set by the current Level. It only reads the exchange and passes the chain on unchanged.
 */
package com.hk.zalrovel.face.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs the traffic of the OkHttp client it is added to. BASIC: the request line and the response
 * status; HEADERS: also the headers; BODY: also the bodies (a response body up to 1 MB).
 */
public class HttpInterceptor implements Interceptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    public interface Logger {
        void log(String message);
    }

    private final Logger logger;
    /**
     * Volatile so a setLevel call from another thread applies to later requests; NONE by default,
     * so nothing is logged until a level is set.
     */
    private volatile Level level = Level.NONE;

    public HttpInterceptor(Logger logger) {
        this.logger = logger;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Read once into a local so that one request is logged at a single level even if setLevel
        // runs meanwhile.
        Level level = this.level;
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        boolean logHeaders = level == Level.HEADERS || level == Level.BODY;
        boolean logBody = level == Level.BODY;

        logger.log("--> " + request.method() + " " + request.url());
        if (logHeaders) {
            logger.log(request.headers().toString());
        }
        if (logBody && request.body() != null) {
            Buffer buffer = new Buffer();
            // The request body is copied into a buffer only to log it, and decoded as UTF-8
            // whatever its content type.
            request.body().writeTo(buffer);
            logger.log(buffer.readString(UTF8));
        }

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // A failed call is logged and the same exception is rethrown.
            logger.log("<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

        logger.log("<-- " + response.code() + " " + response.message() + " "
                + response.request().url() + " (" + tookMs + "ms)");
        if (logHeaders) {
            logger.log(response.headers().toString());
        }
        if (logBody) {
            // peekBody copies at most 1 MB and leaves the original body unread for the caller.
            logger.log(response.peekBody(1024 * 1024).string());
        }
        return response;
    }
}
