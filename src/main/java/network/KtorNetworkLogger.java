/*
 * Two static hooks write one-line ktor traffic logs under the NetworkLogging tag. logRequest
 * writes the method and the built URL after an outgoing arrow. logResponse takes the status and
 * request URL from the call held by the pipeline context and ignores the container.
 */
package network;

import app.support.DebugLog;

import io.ktor.client.call.HttpClientCall;
import io.ktor.client.request.HttpRequestBuilder;
import io.ktor.client.statement.HttpResponseContainer;
import io.ktor.util.pipeline.PipelineContext;

/**
 * Logs ktor client requests as they are sent and responses as they are received, through DebugLog.
 */
public class KtorNetworkLogger {
    private static final String TAG = "NetworkLogging";

    public static void logRequest(HttpRequestBuilder request) {
        DebugLog.logInternal(TAG, "--> " + request.getMethod().getValue() + " " + request.getUrl().buildString(), true);
    }

    public static void logResponse(PipelineContext<HttpResponseContainer, HttpClientCall> context, HttpResponseContainer container) {
        HttpClientCall call = context.getContext();
        DebugLog.logInternal(TAG, "<-- " + call.getResponse().getStatus().getValue() + " " + call.getRequest().getUrl(), true);
    }
}
