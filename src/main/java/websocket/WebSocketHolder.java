/*
 * Wraps an OkHttp WebSocket so that outgoing sends and incoming listener events are logged through
 * DebugLog under the tag "WebSocket". Setup takes two separate calls. setListener builds the
 * wrapping listener to hand to OkHttp. setWebSocket stores the real socket, which every WebSocket
 * method here delegates to. Each callback passes this holder, not OkHttp's socket, to the caller's
 * listener, so a reply sent from inside a callback also goes through the holder's logging. The
 * socket must be set before request, queueSize, send, close or cancel is called, because those
 * methods dereference it directly.
 */
package websocket;

import app.support.DebugLog;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * The WebSocket callers get: calls go to the socket it holds, and the listener OkHttp gets logs each
 * event through DebugLog before handing it, with this holder as the socket, to the caller's listener.
 */
public class WebSocketHolder implements WebSocket {
    private static final String TAG = "WebSocket";

    /**
     * Volatile so that a socket set on one thread is seen by callers on other threads. It stays
     * null until setWebSocket runs, and each delegating method below throws NullPointerException
     * if called before that.
     */
    private volatile WebSocket webSocket;
    /**
     * Holds the wrapper built by setListener, not the caller's listener. getListener returns this
     * wrapper.
     */
    private WebSocketListener listener;

    public void setWebSocket(WebSocket webSocket) {
        this.webSocket = webSocket;
    }

    public WebSocketListener getListener() {
        return listener;
    }

    /**
     * Each call builds a new wrapper around the given target. A wrapper already handed out keeps
     * its own target, so a later call does not redirect it.
     */
    public void setListener(final WebSocketListener target) {
        listener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                DebugLog.logInternal(TAG, "open " + response.code() + " " + response.request().url(), true);
                // The socket argument from OkHttp is dropped and the holder is passed instead. A
                // send made from inside the callback is then logged by send() below.
                target.onOpen(WebSocketHolder.this, response);
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                // Only the length is logged, never the text itself. The same holds for the byte
                // and outgoing cases.
                DebugLog.logInternal(TAG, "<-- " + text.length() + " chars", true);
                target.onMessage(WebSocketHolder.this, text);
            }

            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                DebugLog.logInternal(TAG, "<-- " + bytes.size() + " bytes", true);
                target.onMessage(WebSocketHolder.this, bytes);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                DebugLog.logInternal(TAG, "closing " + code + " " + reason, true);
                target.onClosing(WebSocketHolder.this, code, reason);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                DebugLog.logInternal(TAG, "closed " + code + " " + reason, true);
                target.onClosed(WebSocketHolder.this, code, reason);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                // OkHttp's API allows response to be null here. It is passed on unchanged, and
                // only the Throwable is logged.
                DebugLog.logError(TAG, "failure", t);
                target.onFailure(WebSocketHolder.this, t, response);
            }
        };
    }

    @Override
    public Request request() {
        return webSocket.request();
    }

    @Override
    public long queueSize() {
        return webSocket.queueSize();
    }

    @Override
    public boolean send(String text) {
        // Logged before delegating, so a send that OkHttp refuses (returns false) still shows up
        // in the log.
        DebugLog.logInternal(TAG, "--> " + text.length() + " chars", true);
        return webSocket.send(text);
    }

    @Override
    public boolean send(ByteString bytes) {
        DebugLog.logInternal(TAG, "--> " + bytes.size() + " bytes", true);
        return webSocket.send(bytes);
    }

    @Override
    public boolean close(int code, String reason) {
        return webSocket.close(code, reason);
    }

    @Override
    public void cancel() {
        webSocket.cancel();
    }
}
