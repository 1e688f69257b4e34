/*
 * Sign-up request that carries a username, password and token, with content filled from its own
 * JSON encoding.
 */
package api.requests.models

import api.ApiHelper
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class SignupRequest(val username: String, val password: String, val token: String) :
    Request("js_Signup", "") {
    /**
     * Runs after the base constructor, so the empty content passed there is overwritten.
     */
    init {
        // The request's own JSON becomes its content.
        Content = ApiHelper.json.encodeToString(this)
    }
}
