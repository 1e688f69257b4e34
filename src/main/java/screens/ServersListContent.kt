/*
 * Compose pieces of the server list screen. The top bar reuses ContentTopBar, and the action
 * button shows a spinner or a refresh icon from pinging. The body is a scrolling column drawn
 * through the screen's own FastestServer, FreeServer and Server composables. It pairs servers[i]
 * with pings[i], so pings must have at least as many entries as servers.
 */
package screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.Navigator
import config.Server

@Composable
internal fun topBarContent(navigator: Navigator) = ContentTopBar(navigator)

/**
 * A spinner while a ping round runs, else the refresh icon.
 */
@Composable
internal fun fabContent(pinging: MutableState<Boolean>) {
    if (pinging.value) CircularProgressIndicator() else Icon(Icons.Filled.Refresh, contentDescription = "ping")
}

/**
 * The fastest-server row, the free-server row, then one row per server with its ping.
 */
@Composable
internal fun serversContent(
    scrollState: ScrollState,
    screen: ServersList,
    servers: ArrayList<MutableState<Server>>,
    pings: ArrayList<MutableState<Long>>,
    paddingValues: PaddingValues
) {
    // Padding comes before the scroll modifier, so the padding stays fixed while the rows scroll
    // inside it.
    Column(Modifier.padding(paddingValues).verticalScroll(scrollState)) {
        screen.FastestServer()
        screen.FreeServer()
        for (i in servers.indices) screen.Server(pings[i], servers[i].value)
    }
}
