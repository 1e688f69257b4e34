/*
 * Serializable message sent to a server, pairing a command with mutable content text that defaults
 * to empty.
 */
package api.requests.models

import kotlinx.serialization.Serializable

@Serializable
open class Request(
    val Command: String,
    var Content: String = ""
)
