package api.requests.models

import api.ApiHelper
import unnamed.UiState

fun SearchSession(
    token: String,
    id: String,
    onSuccess: (payload: String) -> Unit,
    onError: (payload: String) -> Unit,
) {
    val request = SearchSessionRequest(token, id)
    ApiHelper.findBestServer {
        // A null server means no request is sent; onError gets a fixed message, never a server
        // payload.
        if (it == null) onError("خطا در اتصال به سرور")
        else {
            // Only status 200 reaches onSuccess; any other status passes the raw payload to
            // onError.
            UiState.mmBridge.request(10000, it, ApiHelper.json.encodeToString(Request.serializer(), request)) { statusCode, payload ->
                if (statusCode == 200)
                    onSuccess(payload)
                else
                    onError(payload)
            }
        }
    }
}
