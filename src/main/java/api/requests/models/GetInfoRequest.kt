package api.requests.models

import api.ApiHelper

import config.settings

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * Request to get information about the application.
 */
@Serializable
data class GetInfoRequest(val Token: String): Request("info", "") {
    /**
     * Whether the information should be reloaded;
     * initialised from the settings, always serialized
     */
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault
    var ForceReload = false

    init {
        // Set before encoding, because the encoded string is fixed; changing ForceReload later
        // leaves the content set below unchanged.
        ForceReload = settings.reloadInfo

        Content = ApiHelper.json.encodeToString(this)
    }
}
