/*
 * Holds Tor server settings as mutable serializable properties with defaults, each encoded even
 * when left unchanged.
 */
package config

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
class TorServerConfig {
    @EncodeDefault
    var SocksAddress = "127.0.0.1:42090"
    @EncodeDefault
    var DnsServer = "127.0.0.1:42093"

    /**
     * Bridges, Middles and Exits start empty and are read-only lists, so updating one means
     * assigning a new list.
     */
    @EncodeDefault
    var Bridges = listOf<String>()
    @EncodeDefault
    var Middles = listOf<String>()
    @EncodeDefault
    var Exits = listOf<String>()
}
