package api.requests.models

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; empty fingerprint and os may be left out when encoding.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
class Session(
    val id: Int,
    val fingerprint: String = "",
    val os: String = ""
) {
    // Always written, even when still at their defaults
    @EncodeDefault
    var user_id: Int = 0

    @EncodeDefault
    var token: String = ""

    @EncodeDefault
    var username: String = ""
}
