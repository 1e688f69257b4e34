/*
 * Runs a local TCP server for tunnel core processes and exchanges newline-terminated,
 * "|"-separated text messages with them. call and request store a callback under a random id and
 * broadcast the command to every writable socket. Incoming "api" or "call" replies carrying that
 * id run the callback once and drop it, while "statistic" and "ready" lines go to the event
 * listener. start must run first, because listen and the broadcasts rely on serverSocket and
 * eventListener.
 */
package tunnel

import api.ApiHelper
import config.Server
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.ServerSocket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeStringUtf8
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString

class TunnelController {

    lateinit var serverSocket: ServerSocket
    lateinit var eventListener: TunnelEventListener
    /**
     * Write channels of the connected cores. While this list is empty, call and request answer 500
     * at once.
     */
    var sockets = CopyOnWriteArrayList<ByteWriteChannel>()
    /**
     * Pending callbacks keyed by the request id as a decimal string. An entry is removed when its
     * reply arrives, or when the last socket drops.
     */
    val requests = ConcurrentHashMap<String, (Int, String) -> Unit>()

    fun start(listener: TunnelEventListener) {
        eventListener = listener
        serverSocket = aSocket(SelectorManager(Dispatchers.IO)).tcp()
            .bind("127.0.0.1", 52323)
        listen()
    }

    /**
     * Sends the line call|id|60000|tunnelUp|fd|serverJson|token, with the server encoded as JSON.
     */
    fun startTun2Socks(fd: String, server: Server, token: String, onFinish: (Int, String) -> Unit) {
        call(
            60 * 1000,
            onFinish,
            "tunnelUp",
            fd,
            ApiHelper.json.encodeToString(server),
            token
        )
    }

    fun stopTun2Socks(onFinish: (Int, String) -> Unit) {
        call(
            10 * 1000,
            onFinish,
            "tunnelDown"
        )
    }

    private fun listen() {
        GlobalScope.launch {
            eventListener.onStartedListener()
            while (true) {
                val socket = serverSocket.accept()
                GlobalScope.launch {
                    val read = socket.openReadChannel()
                    val write = socket.openWriteChannel(autoFlush = true)
                    sockets.add(write)
                    try {
                        // Each line is a "|"-separated message from the tunnel process
                        while (true) {
                            // Lines are read up to 65537 characters. A null result means the
                            // stream ended, so it throws into the cleanup in catch.
                            val cmd = read.readUTF8Line(1024 * 64 + 1) ?: error("tunnel core disconnected")
                            when {
                                cmd.startsWith("statistic") -> {
                                    // For example, "statistic|10|20|100|200" reports up 10, down
                                    // 20, totalUp 100 and totalDown 200.
                                    val split = cmd.split("|")
                                    eventListener.statistic(
                                        split[1].toInt(),
                                        split[2].toInt(),
                                        split[3].toInt(),
                                        split[4].toInt()
                                    )
                                }
                                cmd.startsWith("ready") -> eventListener.ready()
                                cmd.startsWith("api") -> {
                                    val split = cmd.split("|")
                                    if (requests.containsKey(split[1])) {
                                        // Replies have the form kind|id|code|body. For example,
                                        // "call|42|200|ok" runs the callback for "42" with 200 and
                                        // "ok", and a reply with an unknown id is ignored.
                                        requests[split[1]]!!(split[2].toInt(), split[3])
                                        requests.remove(split[1])
                                    }
                                }
                                cmd.startsWith("call") -> {
                                    val split = cmd.split("|")
                                    if (requests.containsKey(split[1])) {
                                        requests[split[1]]!!(split[2].toInt(), split[3])
                                        requests.remove(split[1])
                                    }
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        socket.close()
                        sockets.remove(write)
                        // No core is left to answer what is still pending
                        if (sockets.isEmpty()) requests.keys.forEach { requests.remove(it)?.invoke(500, "") }
                    }
                }
            }
        }
    }

    fun call(
        timeout: Int,
        res: (Int, String) -> Unit,
        vararg req: String
    ) {
        if (sockets.size == 0) {
            res(500, "")
            return
        }
        // The id is drawn from 1 to 99999, and the timeout is passed to the core unchanged.
        val requestId = Random.nextInt(1, 100000)
        requests[requestId.toString()] = res
        broadcast("call|$requestId|$timeout|${req.joinToString("|")}")
    }

    fun request(timeout: Int, server: Server, req: String, res: (Int, String) -> Unit) {
        if (sockets.size == 0) {
            res(500, "")
            return
        }
        val requestId = Random.nextInt(1, 100000)
        requests[requestId.toString()] = res
        broadcast("api|$requestId|$timeout|${ApiHelper.json.encodeToString(server)}|$req")
    }

    /**
     * No id is attached, so no callback waits for an answer.
     */
    fun stop() {
        broadcast("stop")
    }

    fun broadcast(s: String) {
        GlobalScope.launch(Dispatchers.IO) {
            suspendedBroadcast(s)
        }
    }

    /**
     * The shared ApiHelper mutex is held for the whole loop, so one broadcast finishes writing
     * before another begins.
     */
    private suspend fun suspendedBroadcast(s: String) = ApiHelper.mutex.withLock {
        sockets.forEach {
            // A closed channel is only skipped here, since only the reader's catch block removes
            // it.
            if (!it.isClosedForWrite)
                it.writeStringUtf8("$s\n")
        }
    }

}
