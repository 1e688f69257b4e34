/*
 * Attaches network logging to several HTTP stacks: OkHttp 3 builders, the legacy OkHttp client,
 * Ktor clients, and the OkHttp client inside a Picasso downloader. It also wraps OkHttp web
 * sockets in a WebSocketHolder. Both OkHttp paths look for an existing logging interceptor first,
 * so repeated calls add at most one. The Picasso path rebuilds the downloader's client through the
 * OkHttp builder path and swaps it in by reflection.
 */
package app.support;

import com.squareup.picasso.OkHttp3Downloader;

import io.ktor.client.HttpClient;
import io.ktor.client.request.HttpSendPipeline;
import io.ktor.client.statement.HttpResponsePipeline;

import java.lang.reflect.Field;
import java.util.List;

import network.KtorNetworkLogger;
import network.LegacyNetworkLoggingInterceptor;
import network.NetworkLoggingInterceptor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import websocket.WebSocketHolder;

public class NetworkLoggingInstaller {
    private static final String TAG = "i";

    /**
     * Returns the same builder whether or not anything was added, so calls can be chained;
     * instanceof also matches subclasses of the interceptor.
     */
    public static OkHttpClient.Builder addLoggingInterceptor(OkHttpClient.Builder builder) {
        List<Interceptor> interceptors = builder.interceptors();

        for (int i = 0; i < interceptors.size(); i++) {
            Interceptor interceptor = interceptors.get(i);
            if (interceptor instanceof NetworkLoggingInterceptor) {
                return builder;
            }
        }

        builder.addInterceptor(new NetworkLoggingInterceptor());

        return builder;
    }

    /**
     * Adds straight to the list returned by interceptors(), changing the client in place; a second
     * call finds the interceptor and returns.
     */
    public static void addLegacyLoggingInterceptor(com.squareup.okhttp.OkHttpClient client) {
        List<com.squareup.okhttp.Interceptor> interceptors = client.interceptors();

        for (int i = 0; i < interceptors.size(); i++) {
            com.squareup.okhttp.Interceptor interceptor = interceptors.get(i);
            if (interceptor instanceof LegacyNetworkLoggingInterceptor) {
                return;
            }
        }

        client.interceptors().add(new LegacyNetworkLoggingInterceptor());
    }

    /**
     * Registers a request hook in the send pipeline's Monitoring phase and a response hook in the
     * response pipeline's After phase; there is no duplicate check, so each call adds another
     * pair.
     */
    public static void installKtorLogging(HttpClient client) {
        client.getSendPipeline().intercept(HttpSendPipeline.Phases.getMonitoring(), (context, subject, continuation) -> {
            KtorNetworkLogger.logRequest(context.getContext());
            return null;
        });

        client.getResponsePipeline().intercept(HttpResponsePipeline.Phases.getAfter(), (context, container, continuation) -> {
            KtorNetworkLogger.logResponse(context, container);
            return null;
        });
    }

    /**
     * The caller's listener is set on the holder before the socket opens, so the listener OkHttp
     * receives comes from the holder; the socket is stored afterwards, and the holder itself is
     * returned as the WebSocket.
     */
    public static WebSocket openWebSocket(OkHttpClient client, Request request, WebSocketListener webSocketListener) {
        WebSocketHolder holder = new WebSocketHolder();
        holder.setListener(webSocketListener);

        WebSocket socket = client.newWebSocket(request, holder.getListener());
        holder.setWebSocket(socket);

        return holder;
    }

    /**
     * Reads the downloader's private client field by reflection, builds a copy of that client with
     * the logging interceptor, and writes the copy back. Returns false when the value is not an
     * OkHttpClient or when reflection fails, for instance because the field is missing.
     */
    public static boolean addPicassoLogging(OkHttp3Downloader downloader) {
        try {
            Field clientField = OkHttp3Downloader.class.getDeclaredField("client");

            clientField.setAccessible(true);
            Object originalClient = clientField.get(downloader);

            if (originalClient instanceof OkHttpClient) {
                OkHttpClient newClient = addLoggingInterceptor(((OkHttpClient) originalClient).newBuilder()).build();
                clientField.set(downloader, newClient);
                return true;
            }
        }  catch (Exception e) {
            DebugLog.logError(TAG, "Failed to add network logging to Picasso downloader", e);
        }

        return false;
    }
}
