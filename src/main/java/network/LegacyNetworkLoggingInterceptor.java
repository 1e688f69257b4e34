/*
 * An OkHttp 2 interceptor that logs the method and URL, passes the request on with chain.proceed,
 * then logs the code, URL and elapsed wall-clock milliseconds and returns the response untouched.
 */
package network;

import app.support.DebugLog;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Logs each OkHttp 2 request and its response (code and time taken) through DebugLog.
 */
public class LegacyNetworkLoggingInterceptor implements Interceptor {
    private static final String TAG = "NetworkLogging";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        DebugLog.logInternal(TAG, "--> " + request.method() + " " + request.urlString(), true);
        long start = System.currentTimeMillis();
        // If proceed throws, the exception passes up and no response line is logged.
        Response response = chain.proceed(request);
        DebugLog.logInternal(TAG, "<-- " + response.code() + " " + request.urlString() + " (" + (System.currentTimeMillis() - start) + " ms)", true);
        return response;
    }
}
