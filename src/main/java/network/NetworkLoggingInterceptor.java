/*
 * An OkHttp 3 interceptor that logs each request, lets the chain run it, then logs the response
 * code, URL and elapsed milliseconds before returning the response untouched.
 */
package network;

import app.support.DebugLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each OkHttp 3 request and its response (code and time taken) through DebugLog.
 */
public class NetworkLoggingInterceptor implements Interceptor {
    private static final String TAG = "NetworkLogging";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        DebugLog.logInternal(TAG, "--> " + request.method() + " " + request.url(), true);
        long start = System.currentTimeMillis();
        // If proceed throws, the exception passes up and no response line is logged.
        Response response = chain.proceed(request);
        DebugLog.logInternal(TAG, "<-- " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start) + " ms)", true);
        return response;
    }
}
