/*
 * A js_SearchSession request for Token and Id; construction sets Content to this object's JSON.
 */
package api.requests.models

import api.ApiHelper
import kotlinx.serialization.Serializable

@Serializable
data class SearchSessionRequest(
    val Token: String,
    val Id: String
) : Request("js_SearchSession", "") {
    init {
        Content = ApiHelper.json.encodeToString(serializer(), this)
    }
}
