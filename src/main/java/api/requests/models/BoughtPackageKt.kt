@file:JvmName("BoughtPackageKt")

package api.requests.models

import api.ApiHelper
import kotlinx.serialization.decodeFromString
import unnamed.UiState

fun GetPackagesHistory( token: String, onSuccess: (packages: ArrayList<BoughtPackage>) -> Unit, onError: (error: String) -> Unit ) {
    val request = PackagesHistoryRequest(token)
    // With no server found, onError gets a fixed message and no request is sent.
    ApiHelper.findBestServer {server ->
        if(server == null)
            onError("خطا در اتصال به سرور")
        else
            // The request is encoded with the base Request serializer
            UiState.mmBridge.request(10000, server, ApiHelper.json.encodeToString(Request.serializer(), request)) { code, response ->
                if (code == 200) {
                    val res = ApiHelper.json.decodeFromString<PackagesHistoryResponse>(response)
                    onSuccess(res.Packages)
                } else
                    onError(response)
            }
    }
}
