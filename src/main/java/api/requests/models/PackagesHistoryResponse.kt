/*
 * Serializable response whose Packages JSON field decodes into a list of BoughtPackage entries.
 */
package api.requests.models

import java.util.ArrayList
import kotlinx.serialization.Serializable

@Serializable
data class PackagesHistoryResponse(
    val Packages: ArrayList<BoughtPackage>
)
