/*
 * Holds WARP account keys, endpoint and address lists as mutable serializable properties, each
 * encoded even at its default.
 */
package config

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
class WarpAccount {
    @EncodeDefault
    var PublicKey = ""
    @EncodeDefault
    var PrivateKey = ""
    @EncodeDefault
    var Endpoint = ""
    /**
     * Both lists start empty and are read-only, so updating one means assigning a new list.
     */
    @EncodeDefault
    var DeviceEndpoints = listOf<String>()
    @EncodeDefault
    var AllowedIps = listOf<String>()
}
