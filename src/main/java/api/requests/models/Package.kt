/*
 * Defines the package model and three calls that each pick a server through
 * ApiHelper.findBestServer. Each call builds a request object, encodes it with the shared Request
 * serializer and sends it through UiState.mmBridge with 10000 as the first argument. The reply
 * code then decides which caller callback runs. A null server sends a fixed error message to
 * onError. The two purchase calls set settings.reloadInfo on success, while the listing call
 * decodes the package list and treats 401 as a logout.
 */
package api.requests.models

import api.ApiHelper
import config.settings
import unnamed.UiState

import kotlinx.serialization.Serializable

@Serializable
class Package(
    val id: Int,
    val seconds: Long = 0,
    val bytes: Long = 0,
    val price: Int = 0
) {
    /**
     * Declared in the class body as a val rather than as a constructor parameter, so callers
     * cannot pass it and it starts as an empty string.
     */
    val name: String = ""
}

fun BuyPackage(
    packageId: Int,
    token: String,
    onSuccess: (message: String) -> Unit,
    onError: (message: String) -> Unit
) {
    val request = BuyPackageRequest(packageId = packageId, token = token)
    ApiHelper.findBestServer { server ->
        if (server != null)
            UiState.mmBridge.request(
                10000, server,
                ApiHelper.json.encodeToString(
                    Request.serializer(),
                    request
                )
            ) {
                    code, decoded -> if (code == 200) {
                // The reply text goes to onSuccess unchanged.
                onSuccess(decoded)
                // Runs only on a 200 reply and only after onSuccess returns; any other code goes
                // to onError and leaves reloadInfo unchanged.
                settings.reloadInfo = true
            } else {
                onError(decoded)
            }
            }
        else
            onError("خطا در اتصال به سرور")
    }
}


fun BuyPackageAffiliate(
    packageId: Int,
    token: String,
    userId: String,
    onSuccess: (message: String) -> Unit,
    onError: (message: String) -> Unit
) {
    val request = BuyPackageAffiliateRequest(PackageId = packageId, Token = token, UserId = userId)
    ApiHelper.findBestServer { server ->
        if (server != null)
            UiState.mmBridge.request(
                10000, server,
                ApiHelper.json.encodeToString(
                    Request.serializer(),
                    request
                )
            ) {
                    code, decoded -> if (code == 200) {
                onSuccess(decoded)
                settings.reloadInfo = true
            } else {
                onError(decoded)
            }
            }
        else
            onError("خطا در اتصال به سرور")
    }
}

/**
 * Lists the packages on offer; a 401 reply means the session is no longer valid.
 */
fun ListPackages(
    token: String,
    onSuccess: (packages: ArrayList<Package>) -> Unit,
    onLogout: () -> Unit,
    onError: (message: String) -> Unit
) {
    val request = PackagesRequest()
    ApiHelper.findBestServer { server ->
        if (server == null) { onError("خطا در اتصال به سرور"); return@findBestServer }
        UiState.mmBridge.request(10000, server, ApiHelper.json.encodeToString(Request.serializer(), request)) { code, data ->
            when (code) {
                // Only a 200 reply is parsed as a PackagesResponse, and the caller receives its
                // Packages list rather than the raw text.
                200 -> onSuccess(ApiHelper.json.decodeFromString(PackagesResponse.serializer(), data).Packages)
                401 -> onLogout()
                else -> onError(data)
            }
        }
    }
}
