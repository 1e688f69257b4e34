package api.requests.models

import api.ApiHelper
import config.settings
import kotlinx.serialization.Serializable
import unnamed.UiState

/**
 * Property names, including their mixed casing, are the JSON keys the decoder matches, so renaming
 * one breaks decoding. amount and Amount are separate keys.
 */
@Serializable
data class Exchange(
    val amount: Int,
    val Account: String,
    val Amount: String,
    val ConfirmCount: Int,
    val Address: String,
    val cid: Int,
    val coin: String,
    val createdAt: String,
    val Domain: Int,
    val DomainName: String,
    val ID: Int,
    val InputAddress: String,
    val InputAmount: String,
    val InputConfirmCount: Int,
    val InputCoin: String,
    val InputCoinName: String,
    val OutputAddress: String,
    val OutputAmount: String,
    val OutputCoin: String,
    val Price: String,
    val refid: Int,
    val Result: String,
    val status: Int,
    val statusName: String,
    val step: Int,
    val stepName: String,
    val stepPercent: String,
    val Tracking: String,
    val TxID: String,
    val UserLevelID: Int,
)


/**
 * When no server is found, onError gets a fixed message and no request is sent. A non-200 status
 * passes the raw response body to onError.
 */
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
        // This is encoded with the base Request serializer, so the payload travels only as the
        // Content set in each request's init.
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
                // A body that fails to decode throws here instead of reaching onError.
                onSuccess(ApiHelper.json.decodeFromString(ExchangesResponse.serializer(), data))
                // This is set only after onSuccess returns normally.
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
        UiState.mmBridge.request(10000, server, ApiHelper.json.encodeToString(Request.serializer(), request)) { status, data ->
            if (status == 200) onSuccess(ApiHelper.json.decodeFromString(Exchange.serializer(), data)) else onError(data)
        }
    }
}
