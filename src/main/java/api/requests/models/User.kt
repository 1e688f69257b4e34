/*
 * A user's id and name, serializable with kotlinx.serialization.
 */
package api.requests.models

import kotlinx.serialization.Serializable

@Serializable
class User(val id: Int, val name: String)
