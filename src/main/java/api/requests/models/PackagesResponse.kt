/*
 * Serializable wrapper whose property name makes the JSON key "Packages", holding a list of
 * Package entries.
 */
package api.requests.models

import kotlinx.serialization.Serializable

@Serializable
data class PackagesResponse(val Packages: ArrayList<Package>)
