/*
 * Affiliate package purchase request whose Content is filled at construction with the JSON of its
 * own three fields.
 */
package api.requests.models

import api.ApiHelper
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class BuyPackageAffiliateRequest(
	val PackageId: Int,
	val Token: String,
	val UserId: String
) : Request("js_BuyPackageAffiliate","") {
	init {
		Content = ApiHelper.json.encodeToString(this)
	}
}
