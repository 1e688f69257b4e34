/*
 * A js_CancelExchange request; construction sets its Content to this object's JSON through
 * ApiHelper.json.
 */
package api.requests.models

import api.ApiHelper
import kotlinx.serialization.Serializable

@Serializable
data class CancelExchangeRequest(
    val Token: String,
    val Exchange: Int
) : Request("js_CancelExchange", "") {
    init {
        Content = ApiHelper.json.encodeToString(serializer(), this)
    }
}
