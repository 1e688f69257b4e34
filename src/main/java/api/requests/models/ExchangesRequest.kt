/*
 * Builds a js_Exchanges request whose Content is this request serialized to JSON.
 */
package api.requests.models

import api.ApiHelper
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class ExchangesRequest(val Token: String) : Request("js_Exchanges", "") {
    init {
        // Set in init, after the Request constructor has run.
        Content = ApiHelper.json.encodeToString(this)
    }
}
