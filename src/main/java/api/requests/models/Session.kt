/*
 * Defines the serializable session record and a function that looks up a session on a server.
 * SearchSession first waits for ApiHelper.findBestServer to choose a server. It then sends the
 * encoded request through UiState.mmBridge. A 200 status passes the payload to onSuccess. Any
 * other status, or no server found, goes to onError.
 */
package api.requests.models

import api.ApiHelper
import config.Server
import unnamed.UiState

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
class Session(
    val id: Int,
    val fingerprint: String = "",
    val os: String = ""
) {
    // Always written, even when still at their defaults
    @EncodeDefault
    var user_id: Int = 0

    @EncodeDefault
    var token: String = ""

    @EncodeDefault
    var username: String = ""

    // Sent with a new session: the backend's greeting and its current server list
    val message: String = ""
    val servers: List<Server> = listOf()
}

fun SearchSession(
    token: String,
    id: String,
    onSuccess: (payload: String) -> Unit,
    onError: (payload: String) -> Unit,
) {
    val request = SearchSessionRequest(token, id)
    ApiHelper.findBestServer {
        if (it == null) onError("خطا در اتصال به سرور")
        else {
            // The request is encoded with the base Request serializer, so only its Command and
            // Content fields are written, even for a subclass instance.
            UiState.mmBridge.request(10000, it, ApiHelper.json.encodeToString(Request.serializer(), request)) { statusCode, payload ->
                if (statusCode == 200)
                    onSuccess(payload)
                else
                    onError(payload)
            }
        }
    }
}
