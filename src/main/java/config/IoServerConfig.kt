/*
 * Holds mutable, serializable server connection settings, each with a built-in default, so input
 * that omits a field still decodes.
 */
package config

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

// Every field is always written, even when it still holds its default value.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
class IoServerConfig {
    @EncodeDefault
    var Id: String = "1"
    @EncodeDefault
    var Protocol: String = "ws"
    @EncodeDefault
    var Host: String = "127.0.0.1"
    @EncodeDefault
    var Port: Int = 443
    @EncodeDefault
    var Path: String = "/api"
    @EncodeDefault
    var Domain: String = ""
    @EncodeDefault
    var Proxy: String = ""
    /**
     * The default is a list holding one empty string, not an empty list, so it encodes as a
     * one-element array.
     */
    @EncodeDefault
    var Signatures = listOf("")
    @EncodeDefault
    var Key: String = ""
    @EncodeDefault
    var Multiplex: Boolean = false
}
