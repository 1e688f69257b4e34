// Stand-in for the native tunnel core (the client controller library): it connects to the app's
// TunnelController socket, carries "api" lines to the backend named by the server's IoServerConfig, answers
// the tunnel calls (tunnelUp, tunnelDown, warpAccount) and, while the tunnel is up, reports the bytes it
// carried in "statistic" lines.
package clientController

import api.ApiHelper
import config.IoServerConfig
import config.WarpAccount
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object ClientController {

    private val carriedUp = AtomicLong()
    private val carriedDown = AtomicLong()

    // The statistic loop runs while this holds the marker it was started with.
    @Volatile
    private var tunnel: Any? = null

    /**
     * Connects to the app on 127.0.0.1:52323 and answers its lines until "stop" or the connection ends.
     */
    @JvmStatic
    fun startController(debug: Boolean) {
        Socket("127.0.0.1", 52323).use { socket ->
            val reader = socket.getInputStream().bufferedReader()
            val writer = socket.getOutputStream().bufferedWriter()
            val send = { line: String ->
                if (debug) println("core -> $line")
                synchronized(writer) {
                    writer.write(line + "\n")
                    writer.flush()
                }
            }
            val workers = Executors.newCachedThreadPool()
            try {
                send("ready")
                while (true) {
                    val line = reader.readLine() ?: break
                    if (debug) println("core <- $line")
                    if (line == "stop") break
                    // Each line is answered on its own thread, so a slow backend holds up no other line.
                    workers.execute {
                        try {
                            answer(line, send)
                        } catch (e: Exception) {
                            if (debug) e.printStackTrace()
                        }
                    }
                }
            } finally {
                tunnel = null
                workers.shutdownNow()
            }
        }
    }

    private fun answer(line: String, send: (String) -> Unit) {
        val kind = line.substringBefore("|")
        // api|id|timeout|server|request (the request keeps any "|" it holds); call|id|timeout|name|args...
        val parts = if (kind == "api") line.split("|", limit = 5) else line.split("|")
        val (code, body) = when (kind) {
            "api" -> post(parts[3], parts[4], parts[2].toInt())
            "call" -> call(parts[3], parts.drop(4), send)
            else -> return
        }
        send("$kind|${parts[1]}|$code|${body.replace("\n", " ")}")
    }

    private fun post(serverJson: String, request: String, timeout: Int): Pair<Int, String> = try {
        val io = ApiHelper.json.decodeFromJsonElement(
            IoServerConfig.serializer(),
            ApiHelper.json.parseToJsonElement(serverJson).jsonObject["IoServerConfig"] ?: JsonObject(mapOf())
        )
        val scheme = when (io.Protocol) {
            "ws" -> "http"
            "wss" -> "https"
            else -> io.Protocol
        }
        val connection = URL("$scheme://${io.Host}:${io.Port}${io.Path}").openConnection() as HttpURLConnection
        connection.connectTimeout = timeout
        connection.readTimeout = timeout
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        val sent = request.toByteArray()
        connection.outputStream.use { it.write(sent) }
        carriedUp.addAndGet(sent.size.toLong())
        val code = connection.responseCode
        val received = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        carriedDown.addAndGet(received.size.toLong())
        code to received.decodeToString()
    } catch (e: Exception) {
        502 to "${e.javaClass.simpleName}: ${e.message}"
    }

    private fun call(name: String, args: List<String>, send: (String) -> Unit): Pair<Int, String> = when (name) {
        // args: fd, Server JSON, token. The figures count from the moment the tunnel comes up.
        "tunnelUp" -> {
            val marker = Any()
            carriedUp.set(0)
            carriedDown.set(0)
            tunnel = marker
            thread(isDaemon = true, name = "core-statistic") {
                var lastUp = 0L
                var lastDown = 0L
                while (true) {
                    Thread.sleep(1000)
                    if (tunnel !== marker) break
                    val up = carriedUp.get()
                    val down = carriedDown.get()
                    try {
                        send("statistic|${up - lastUp}|${down - lastDown}|$up|$down")
                    } catch (e: Exception) {
                        break
                    }
                    lastUp = up
                    lastDown = down
                }
            }
            200 to ""
        }
        "tunnelDown" -> {
            tunnel = null
            200 to ""
        }
        "warpAccount" -> {
            val keys = KeyPairGenerator.getInstance("X25519").generateKeyPair()
            // The encoded keys (X.509 / PKCS#8) end with the 32 raw key bytes.
            val raw = { encoded: ByteArray -> Base64.getEncoder().encodeToString(encoded.copyOfRange(encoded.size - 32, encoded.size)) }
            val account = WarpAccount().apply {
                PublicKey = raw(keys.public.encoded)
                PrivateKey = raw(keys.private.encoded)
                Endpoint = "127.0.0.1:2408"
                DeviceEndpoints = listOf("10.10.10.2/32")
                AllowedIps = listOf("0.0.0.0/0", "::/0")
            }
            200 to ApiHelper.json.encodeToString(WarpAccount.serializer(), account)
        }
        else -> 404 to "unknown call: $name"
    }
}
