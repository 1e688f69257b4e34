package api.requests.models

import kotlinx.serialization.Serializable

@Serializable
data class RemoteConfig(
    val id : Int
){
    /**
     * Filled from the JSON when present; otherwise name and value stay empty.
     */
    val name : String = ""
    val value : String = ""
}
