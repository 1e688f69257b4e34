/*
 * Holds app-wide UI state in one singleton: plain Compose state fields for short-lived values, and
 * MutableState fields that init() builds from Config and mirrors back to Config through
 * snapshotFlow collectors on a composition coroutine scope. The bridge reports traffic and
 * connection changes through the callback overrides, and repo stores backend results in session
 * and info. init() must run inside a composition before any lateinit field, repo or the statistic
 * callback is used.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow

import api.requests.models.Info
import api.requests.models.Session
import api.requests.models.User

import config.Config
import config.Server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

@Serializable
object UiState : BridgeCallback {
    /**
     * Initializes the UI state properties from their configuration values and
     * writes every later change back to the configuration.
     * Also registers this object as the callback of the MmBridge.
     */
    @Composable
    fun init() {
        // Set first, because every collector below and statistic() launch on this scope; those
        // collectors stop when the composition that owns the scope leaves.
        scope = rememberCoroutineScope()

        // mmBridge must be assigned before init() runs, or this lateinit read throws.
        mmBridge.init(this)

        theme = remember { mutableStateOf(Config.theme) }
        // snapshotFlow emits the current value at once, so Config is written back with its own
        // value on start, then again on each change.
        snapshotFlow { theme.value }
            .onEach { Config.theme = it }
            .launchIn(scope)

        fastestServerSelected = remember { mutableStateOf(Config.fastestServer) }
        snapshotFlow { fastestServerSelected.value }
            .onEach { Config.fastestServer = fastestServerSelected.value }
            .launchIn(scope)

        freeServerSelected = remember { mutableStateOf(Config.freeServer) }
        snapshotFlow { freeServerSelected.value }
            .onEach { Config.freeServer = freeServerSelected.value }
            .launchIn(scope)

        selectedServer = remember { mutableStateOf(Config.selectedServer) }
        snapshotFlow { selectedServer.value }
            .onEach { Config.selectedServer = selectedServer.value }
            .launchIn(scope)

        session = remember { mutableStateOf(Config.session) }
        snapshotFlow { session.value }
            .onEach { Config.session = it }
            .launchIn(scope)

        info = remember { mutableStateOf(Config.info) }
        snapshotFlow { info.value }
            .onEach { Config.info = it }
            .launchIn(scope)

        servers = remember { mutableStateOf(Config.servers) }
        snapshotFlow { servers.value }
            .onEach { Config.servers = it }
            .launchIn(scope)
    }

    /**
     * Where the session start keeps what the backend returns.
     */
    object repo {
        fun saveSession(session: Session) {
            // Assigning the state also persists it to Config, through the collector started in
            // init().
            UiState.session.value = session
        }

        /**
         * Returns its argument unchanged, so a caller can store the value and pass it on in one
         * step.
         */
        fun saveInfo(info: Info): Info {
            UiState.info.value = info
            return info
        }
    }

    /**
     * Forgets the session, so the main screen starts a new one.
     */
    fun logout() {
        // The new Session(0) reaches Config through the same collector as any other session
        // change.
        session.value = Session(0)
    }

    var user: User by mutableStateOf(User(0, ""))
    var snack: String by mutableStateOf("")
    var snackError: String by mutableStateOf("")
    var upSpeed: Int by mutableStateOf(0)
    var downSpeed: Int by mutableStateOf(0)
    var totalUp: Int by mutableStateOf(0)
    var totalDown: Int by mutableStateOf(0)
    var updateDialogClosed: Boolean by mutableStateOf(false)
    var connectionState: ConnectionState by mutableStateOf(ConnectionState.Disconnected)

    /**
     * Assigned only in init(); reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var scope: CoroutineScope

    /**
     * Each of these gets a remembered state in init(); until then any access throws.
     */
    lateinit var theme: MutableState<Config.Theme>
    lateinit var fastestServerSelected: MutableState<Boolean>
    lateinit var freeServerSelected: MutableState<Boolean>
    lateinit var selectedServer: MutableState<Server>
    lateinit var session: MutableState<Session>
    lateinit var info: MutableState<Info>
    lateinit var servers: MutableState<List<Server>>

    lateinit var mmBridge: MmBridge


    override fun statistic(up: Int, down: Int, tUp: Int, tDown: Int) {
        // The four values are set together inside one coroutine launched on scope, so this call
        // needs init() to have set scope first.
        scope.launch {
            upSpeed = up
            downSpeed = down
            totalUp = tUp
            totalDown = tDown
        }
    }

    override fun onStateChange(state: ConnectionState) {
        // Assigned directly, without going through scope as statistic() does.
        connectionState = state
    }
}
