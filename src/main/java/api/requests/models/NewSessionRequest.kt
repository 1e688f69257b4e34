/*
 * Serializes a fingerprint-and-OS session request to JSON at construction, keeping that text as
 * its Content.
 */
package api.requests.models

import api.ApiHelper
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class NewSessionRequest(
    val Fingerprint: String,
    val OS: String
) : Request("js_NewSession", "") {
    init {
        ApiHelper.json.encodeToString(this).also { Content = it }
    }
}
