/*
 * Serializable pair of a command name and read-only content text, which defaults to empty.
 */
package api.requests.models

import kotlinx.serialization.Serializable

@Serializable
open class Response(
    val Command: String,
    val Content: String = ""
)
