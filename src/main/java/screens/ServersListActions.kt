/*
 * Builds the server list's click lambdas over shared UI state. Picking a specific server turns off
 * both the fastest and the free choice. The fastest and free choices each turn the other off and
 * leave selectedServer as it was.
 */
package screens

import androidx.compose.runtime.MutableState
import config.Server
import kotlin.jvm.internal.Ref
import unnamed.UiState

/**
 * Only forwards to screen.pingServers; the lists it gets are read when the button is clicked, not
 * when the lambda is built.
 */
internal fun fabOnClick(
    screen: ServersList,
    pings: ArrayList<MutableState<Long>>,
    pinging: MutableState<Boolean>,
    servers: ArrayList<MutableState<Server>>
): () -> Unit = { screen.pingServers(pings, pinging, servers) }

/**
 * Stores the ping of server i; the last answer of the round ends it.
 */
internal fun pingCallback(
    i: Int,
    pings: ArrayList<MutableState<Long>>,
    pingCounter: Ref.IntRef,
    servers: ArrayList<MutableState<Server>>,
    pinging: MutableState<Boolean>
): (Long) -> Unit = { ping ->
    pings[i].value = ping
    if (++pingCounter.element == servers.size) pinging.value = false
}

internal fun serverOnClick(server: Server): () -> Unit = {
    UiState.fastestServerSelected.value = false
    UiState.freeServerSelected.value = false
    UiState.selectedServer.value = server
}

internal val fastestServerOnClick: () -> Unit = {
    UiState.freeServerSelected.value = false
    UiState.fastestServerSelected.value = true
}

internal val freeServerOnClick: () -> Unit = {
    UiState.fastestServerSelected.value = false
    UiState.freeServerSelected.value = true
}
