/*
 * Sign-in request whose content is set to its own fields serialized as JSON.
 */
package api.requests.models

import api.ApiHelper
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class SigninRequest(val username: String, val password: String, val token: String) :
    Request("js_Signin", "") {
    init {
        // Runs after the base constructor, so this replaces the empty content passed there.
        Content = ApiHelper.json.encodeToString(this)
    }
}
