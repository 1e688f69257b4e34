package api.requests.models

import api.ApiHelper
import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRequest(
    val Token: String,
    val Exchange: Int
) : Request("js_Exchange", "") {
    /**
     * Runs after Token and Exchange are assigned, so both are encoded.
     */
    init {
        // The request's own JSON form is carried as its content
        Content = ApiHelper.json.encodeToString(serializer(), this)
    }
}
