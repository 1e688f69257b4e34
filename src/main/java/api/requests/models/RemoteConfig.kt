/*
 * Fetches remote configuration for a token by choosing a server, sending it a serialized request
 * and decoding the reply into a name-to-value map. Server and status failures go to onError.
 */
package api.requests.models

import api.ApiHelper
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import unnamed.UiState

@Serializable
data class RemoteConfig(
    val id : Int
){
    val name : String = ""
    val value : String = ""
}

fun GetRemoteConfigs(token : String,
                onSuccess: (HashMap<String,String>) -> Unit,
                onError: (String) -> Unit) {

    val jsonData : RemoteConfigRequest = RemoteConfigRequest(
        token
    )
    // With no server available, no request is sent.
    ApiHelper.findBestServer { bestServer ->
        if (bestServer == null) {
            onError("خطا در اتصال به سرور")
        } else {

            UiState.mmBridge.request(
                10000,
                bestServer,
                ApiHelper.json.encodeToString<Request>(jsonData)
            ) { statusCode, data ->
                if (statusCode == 200) {
                    // Only status 200 is decoded, and the body must be a JSON object of string
                    // values.
                    onSuccess(ApiHelper.json.decodeFromString(data))
                }else{
                    // Any other status passes the raw response body through unchanged.
                    onError(data)
                }
            }
        }
    }
}
