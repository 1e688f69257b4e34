/*
 * Given a server or null, either reports a fixed connection error or sends the JSON-encoded
 * request through UiState.mmBridge, with RequestToBestServerResponseHandler decoding the reply.
 */
package api

import api.requests.models.Request

import config.Server

import kotlin.reflect.KType

import kotlinx.serialization.serializer

import unnamed.UiState

class RequestToBestServerHandler<T>(private val onSuccess: (data: T) -> Unit,private val onError: (error: String) -> Unit, private val req: Request, private val timeout: Int, private val type: KType): (Server?) -> Unit {
    override fun invoke(server: Server?) {
        if(server == null){
            onError("خطا در اتصال به سرور")
            return
        }
        // type is passed on unchanged so the reply can be decoded as T.
        UiState.mmBridge.request(timeout,server,ApiHelper.json.encodeToString(ApiHelper.json.serializersModule.serializer(), req), RequestToBestServerResponseHandler(onSuccess, onError, type))
    }
}
