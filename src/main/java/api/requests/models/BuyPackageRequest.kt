/*
 * Builds a js_BuyPackage request whose Content, set on construction, is this object encoded as
 * JSON through ApiHelper.json.
 */
package api.requests.models

import api.ApiHelper
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BuyPackageRequest(
    @SerialName("PackageId") val packageId: Int,
    @SerialName("Token") val token: String
) : Request("js_BuyPackage", "") {
    init {
        Content = ApiHelper.json.encodeToString(serializer(), this)
    }
}
