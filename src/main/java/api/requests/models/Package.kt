package api.requests.models

import kotlinx.serialization.Serializable

@Serializable
class Package(
    val id: Int,
    val seconds: Long = 0,
    val bytes: Long = 0,
    val price: Int = 0
) {
    /**
     * Declared in the body but still serialized; stays empty when input omits it.
     */
    val name: String = ""
}
