// Replacement for the PelriVan remote config service: on loopback it serves the values it holds as
// the config JSON of any SDK key (GET /configuration-files/<sdkKey>/config.json), with an ETag
// computed from that JSON; a request whose If-None-Match matches it answers 304.
package pelrivanserver

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class PelriVanServer(val port: Int) {
    val values: MutableMap<String, JsonPrimitive> = ConcurrentHashMap()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    fun start() {
        server.createContext("/configuration-files/") { exchange ->
            val body = JsonObject(values.toMap()).toString()
            val eTag = "\"${Integer.toHexString(body.hashCode())}\""
            exchange.responseHeaders.add("ETag", eTag)
            when {
                !exchange.requestURI.path.endsWith("/config.json") -> exchange.sendResponseHeaders(404, -1)
                exchange.requestHeaders.getFirst("If-None-Match") == eTag -> exchange.sendResponseHeaders(304, -1)
                else -> {
                    val bytes = body.toByteArray()
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.write(bytes)
                }
            }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
