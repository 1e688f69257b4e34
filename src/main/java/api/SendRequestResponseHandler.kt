/*
 * Routes a sent request's reply: code 200 delivers the body to onSuccess as T, and every other
 * code passes the raw body to onError.
 */
package api

import kotlin.reflect.KType

import kotlinx.serialization.serializer

// type is the caller's response type T, used to pick the deserializer
class SendRequestResponseHandler<T>(private val onSuccess: (data: T) -> Unit,private val onError: (error: String) -> Unit, private val type: KType): (Int, String) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(code: Int, data: String) {
        when(code){
            // For T = String no JSON parsing happens; otherwise the serializer looked up from type
            // decodes the body, and a mismatched body throws.
            200 -> if(type.classifier == String::class){
                onSuccess(data as T)
            } else {
                onSuccess(ApiHelper.json.decodeFromString(ApiHelper.json.serializersModule.serializer(type),data ) as T)
            }
            else -> onError(data)
        }
    }
}
