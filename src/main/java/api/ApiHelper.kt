/*
 * Sends API calls through UiState.mmBridge. Each request call wraps its request, a timeout and the
 * callbacks in a handler and hands it to findBestServer, which calls it with the chosen server.
 * That server is the free or selected one at once, or otherwise the fastest once the last ping
 * reply has arrived.
 */
package api

import api.requests.models.GetInfoRequest
import api.requests.models.Info
import api.requests.models.NewSessionRequest
import api.requests.models.Request
import api.requests.models.Session
import api.requests.models.SigninRequest
import api.requests.models.SignupRequest
import config.Config
import config.Server
import config.settings
import kotlin.reflect.typeOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import unnamed.UiState

object ApiHelper {
    /**
     * ignoreUnknownKeys lets a reply carry fields the model lacks without failing to decode; the
     * request models also encode their own content with this instance.
     */
    val json = Json { ignoreUnknownKeys = true }

    // Held while a line is written to the tunnel core, so lines never interleave.
    val mutex = Mutex()

    /**
     * The free server, the selected one, or the fastest by ping; null when no server answers.
     */
    fun findBestServer(callback: (Server?) -> Unit) {
        if (Config.freeServer) return callback(Config.servers.first())
        if (!Config.fastestServer) return callback(Config.selectedServer)
        val servers = Config.servers
        var answered = 0
        var best: Server? = null
        var bestPing = Long.MAX_VALUE
        for (server in servers) {
            // Answers are counted and compared under ApiHelper's lock, so replies arriving
            // together never lose a count or split bestPing from best.
            ping(server) { ping ->
                synchronized(this) {
                    answered++
                    if (ping in 0 until bestPing) {
                        // Only a ping of 0 or more that is below the best so far wins, so negative
                        // answers never count and a tie keeps the earlier reply; for replies 120,
                        // -1 and 80 the 80 server wins.
                        bestPing = ping
                        best = server
                    }
                    // Fires on the reply that makes the count equal the server count, whichever
                    // server sent it; best stays null when no ping was 0 or more.
                    if (answered == servers.size) callback(best)
                }
            }
        }
    }

    fun ping(server: Server, callback: (ping: Long) -> Unit) {
        val request = Request("ping", Clock.System.now().toEpochMilliseconds().toString())
        UiState.mmBridge.request(5000, server, json.encodeToString(Request.serializer(), request), PingResponseHandler(callback))
    }

    fun createSession(
        name: String?,
        phone: String?,
        email: String?,
        fingerprint: String,
        onSuccess: (Session) -> Unit,
        onFailure: (String) -> Unit
    ) = findBestServer(
        RequestToBestServerHandler(onSuccess, onFailure, NewSessionRequest(fingerprint, UiState.mmBridge.platform()), 10000, typeOf<Session>())
    )

    fun getInfo(token: String, onSuccess: (Info) -> Unit, onFailure: (String) -> Unit) =
        findBestServer(RequestToBestServerHandler(onSuccess, onFailure, GetInfoRequest(token), 10000, typeOf<Info>()))

    fun signin(username: String, password: String, token: String, onSuccess: (Session) -> Unit, onError: (String) -> Unit) =
        findBestServer(SigninServerHandler(onError, onSuccess, SigninRequest(username, password, token), 10000))

    fun signup(username: String, password: String, token: String, onSuccess: (Session) -> Unit, onError: (String) -> Unit) =
        findBestServer(SignupServerHandler(onError, onSuccess, SignupRequest(username, password, token), 10000))

    /**
     * Asks the tunnel core for a Warp account once and keeps it for UseWarp servers.
     */
    fun createWarpAccount() {
        // Any stored value other than the "{}" default means an account is kept; only a 200 reply
        // is stored, so after a failure the next call asks again.
        if (settings.getString("warpAccount", "{}") != "{}") return
        UiState.mmBridge.call(30000, { code, account ->
            if (code == 200) settings["warpAccount"] = account
        }, "warpAccount")
    }
}
