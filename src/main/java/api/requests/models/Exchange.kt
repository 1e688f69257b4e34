/*
 * Defines the exchange record decoded from server replies, plus four calls that create, list,
 * fetch and cancel exchanges. Each call builds a request object, waits for
 * ApiHelper.findBestServer to give a server, and sends the encoded request through
 * UiState.mmBridge. A 200 status decodes the reply body for onSuccess. Any other status hands the
 * raw body text to onError, and a null server gives onError a fixed message. Listing and fetching
 * also set settings.reloadInfo after onSuccess runs.
 */
package api.requests.models

import api.ApiHelper
import config.settings
import unnamed.UiState

import kotlinx.serialization.Serializable

/**
 * Only id is a constructor parameter. The body properties keep their initial values when the
 * decoded JSON lacks that key, and private set keeps the var fields read-only outside the class.
 */
@Serializable
data class Exchange(val id: Int) {
    var user_id = 0
        private set
    var coin_price = 0
        private set
    val coin = ""
    val coin_fa = ""
    val min_amount = "0.0"
    var exchange_amount = 0
        private set
    val target_wallet = ""
    val created_at = ""
    val expires_at = ""
    val desc = ""
    val sub_title = ""
    val link = ""
    val link_title = ""
    val extra = HashMap<String, String>()
    var completed = 0
        private set
    var expired = 0
        private set
    var remaining_time = 0
        private set

}

fun NewExchange(
    token: String,
    amount: String,
    coin: String,
    onSuccess: (Exchange) -> Unit,
    onError: (String) -> Unit
) {
    val request = NewExchangeRequest(token, amount, coin)
    ApiHelper.findBestServer { server ->
        if (server == null) { onError("خطا در اتصال به سرور"); return@findBestServer }
        // The request is encoded with the base Request serializer, so each request type must be a
        // Request subtype; all four calls do this.
        UiState.mmBridge.request(10000, server, ApiHelper.json.encodeToString(Request.serializer(), request)) { status, data ->
            if (status == 200) onSuccess(ApiHelper.json.decodeFromString(Exchange.serializer(), data)) else onError(data)
        }
    }
}

fun Exchanges(
    token: String,
    onSuccess: (ExchangesResponse) -> Unit,
    onError: (String) -> Unit
) {
    val request = ExchangesRequest(token)
    ApiHelper.findBestServer { server ->
        if (server == null) { onError("خطا در اتصال به سرور"); return@findBestServer }
        UiState.mmBridge.request(10000, server, ApiHelper.json.encodeToString(Request.serializer(), request)) { status, data ->
            if (status == 200) {
                onSuccess(ApiHelper.json.decodeFromString(ExchangesResponse.serializer(), data))
                // This is set only after onSuccess returns, so it stays unchanged if onSuccess
                // throws.
                settings.reloadInfo = true
            } else onError(data)
        }
    }
}

fun Exchange(
    token: String,
    id: Int,
    onSuccess: (Exchange) -> Unit,
    onError: (String) -> Unit
) {
    val request = ExchangeRequest(token, id)
    ApiHelper.findBestServer { server ->
        if (server == null) { onError("خطا در اتصال به سرور"); return@findBestServer }
        UiState.mmBridge.request(10000, server, ApiHelper.json.encodeToString(Request.serializer(), request)) { status, data ->
            if (status == 200) {
                onSuccess(ApiHelper.json.decodeFromString(Exchange.serializer(), data))
                settings.reloadInfo = true
            } else onError(data)
        }
    }
}

fun CancelExchange(
    token: String,
    id: Int,
    onSuccess: (Exchange) -> Unit,
    onError: (String) -> Unit
) {
    val request = CancelExchangeRequest(token, id)
    ApiHelper.findBestServer { server ->
        if (server == null) { onError("خطا در اتصال به سرور"); return@findBestServer }
        // Unlike listing and fetching, cancelling and creating leave settings.reloadInfo
        // untouched.
        UiState.mmBridge.request(10000, server, ApiHelper.json.encodeToString(Request.serializer(), request)) { status, data ->
            if (status == 200) onSuccess(ApiHelper.json.decodeFromString(Exchange.serializer(), data)) else onError(data)
        }
    }
}
