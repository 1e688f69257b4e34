package api

import api.requests.models.Session

import config.settings

import kotlinx.serialization.serializer

class SignupResponseHandler(private val onError: (error: String) -> Unit,private val onSuccess: (data: Session) -> Unit): (Int, String) -> Unit {
    override fun invoke(code: Int, data: String) {
        when(code){
            200 -> {
                // Session is never String, so the JSON decode branch always runs.
                onSuccess(if(Session::class == String::class){
                    data as Session
                } else {
                    ApiHelper.json.decodeFromString(ApiHelper.json.serializersModule.serializer(),data )
                })
                // Set only after onSuccess returns; a decode failure leaves reloadInfo untouched.
                settings.reloadInfo = true
            }
            else -> onError(data)
        }
    }
}
