/*
 * Models a purchased package decoded from JSON, and fetches the package history by picking a
 * server through ApiHelper.findBestServer, sending the encoded request over UiState.mmBridge, then
 * passing the decoded packages or the error text to the callbacks.
 */
package api.requests.models

import api.ApiHelper
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import unnamed.UiState

@Serializable
class BoughtPackage(val id: Int) {
    /**
     * Setters are private, so these values come only from deserialization or the defaults.
     */
    var remaining_time: Long = 0
        private set
    var traffic: Long = 0
        private set
    var used: Long = 0
        private set
    val expires_at: String = ""
    /**
     * Maps the JSON key "package", a Kotlin keyword, onto pack.
     */
    @SerialName("package") val pack: Package = Package(0)
}

fun GetPackagesHistory( token: String, onSuccess: (packages: ArrayList<BoughtPackage>) -> Unit, onError: (error: String) -> Unit ) {
    val request = PackagesHistoryRequest(token)
    ApiHelper.findBestServer {server ->
        if(server == null)
            // A null server means no server was found, so the request is never sent.
            onError("خطا در اتصال به سرور")
        else
            // The request is encoded with the base Request serializer
            UiState.mmBridge.request(10000, server, ApiHelper.json.encodeToString(Request.serializer(), request)) { code, response ->
                if (code == 200) {
                    // Malformed JSON throws here, inside the bridge callback, instead of reaching
                    // onError.
                    val res = ApiHelper.json.decodeFromString<PackagesHistoryResponse>(response)
                    onSuccess(res.Packages)
                } else
                    onError(response)
            }
    }
}
