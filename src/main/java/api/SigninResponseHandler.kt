/*
 * On 200 decodes the body as a Session for onSuccess, then sets settings.reloadInfo; other codes
 * pass the raw body to onError.
 */
package api

import api.requests.models.Session

import config.settings

import kotlinx.serialization.serializer

class SigninResponseHandler(private val onError: (error: String) -> Unit,private val onSuccess: (data: Session) -> Unit): (Int, String) -> Unit {
    override fun invoke(code: Int, data: String) {
        when(code){
            200 -> {
                onSuccess(ApiHelper.json.decodeFromString<Session>(ApiHelper.json.serializersModule.serializer(),data ))
                // Runs after onSuccess, so a decode failure leaves the flag unset.
                settings.reloadInfo = true
            }
            else -> onError(data)
        }
    }
}
