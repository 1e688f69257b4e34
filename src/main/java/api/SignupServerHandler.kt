/*
 * Called with a server or null; null reports a fixed connection error, otherwise the JSON-encoded
 * request goes through UiState.mmBridge and SignupResponseHandler handles the reply.
 */
package api

import api.requests.models.Request
import api.requests.models.Session

import config.Server

import kotlinx.serialization.serializer

import unnamed.UiState

class SignupServerHandler(private val onError: (error: String) -> Unit, private val onSuccess: (data: Session) -> Unit, private val req: Request, private val timeout: Int): (Server?) -> Unit {
    override fun invoke(server: Server?) {
        if(server == null){
            onError("خطا در اتصال به سرور")
            // Returning here keeps a null server from reaching the bridge.
            return
        }
        UiState.mmBridge.request(timeout,server,ApiHelper.json.encodeToString(ApiHelper.json.serializersModule.serializer(), req), SignupResponseHandler(onError, onSuccess))
    }
}
