/*
 * Wraps a token and user id in a request tagged js_Referral.
 */
package api.requests.models

import api.ApiHelper
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class ReferralRequest(
    val Token: String,
    val UserId: String
) : Request(
    "js_Referral",
    ""
)
{

    init {
        // Replaces the empty content given to Request with this object's own JSON.
        Content = ApiHelper.json.encodeToString<ReferralRequest>(this)
    }
}
