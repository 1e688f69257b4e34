package api.requests.models

import api.ApiHelper
import kotlinx.serialization.Serializable

@Serializable
data class NewExchangeRequest(
    val Token: String,
    val Amount: String,
    val Coin: String
) : Request("js_NewExchange", "") {
    /**
     * Constructor properties are already set here, so all three get encoded.
     */
    init {
        // The request body is this object's own JSON form
        Content = ApiHelper.json.encodeToString(serializer(), this)
    }
}
