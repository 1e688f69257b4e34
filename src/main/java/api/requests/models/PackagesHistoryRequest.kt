/*
 * Request whose init block encodes this object, Token included, as JSON and replaces the empty
 * Content passed to Request.
 */
package api.requests.models

import api.ApiHelper
import kotlinx.serialization.Serializable

@Serializable
data class PackagesHistoryRequest(
    val Token: String
) : Request("js_PackagesHistory", "") {
    init {
        Content = ApiHelper.json.encodeToString(serializer(), this)
    }
}
