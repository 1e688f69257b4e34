/*
 * Serializable settings holding an id, endpoint, local-account preference flag and nested
 * WarpAccount, with key names set by SerialName.
 */
package config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class WarpConfig {
    @SerialName("Id") var id: String = ""
    @SerialName("EndPoint") var endPoint: String = ""
    @SerialName("PreferLocalAccount") var preferLocalAccount: Boolean = true
    @SerialName("WarpAccount") var warpAccount: WarpAccount = WarpAccount()
}
