/*
 * Shows a selectable list of the configured servers with their measured ping times, plus separate
 * fastest-server and free-server options. Content copies config.Config.servers into remembered
 * state lists when the screen starts, then starts a ping round. pingServers hands each server to
 * ApiHelper.ping with a callback that gets the server's index, the pings list, a shared counter
 * and the pinging flag. Selection lives in UiState, and a concrete server row counts as chosen
 * only when both the fastest and free flags are false and the selected server's id matches. The
 * pinging flag is also passed to the floating action button's click handler and content.
 */
package screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.lifecycle.LifecycleEffect
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import api.ApiHelper
import config.Server
import kotlin.jvm.internal.Ref
import org.jetbrains.compose.resources.painterResource
import unnamed.UiState

/**
 * A Voyager screen whose per-visit state is all created with remember inside Content, so the class
 * itself holds no fields.
 */
class ServersList : Screen{
    @Composable
    override fun Content() {
        // servers and pings are filled side by side, so index i in one always refers to the same
        // server in the other, and each ping callback is given that index.
        val servers = remember{ArrayList<MutableState<config.Server>>()}
        // -1 marks a server with no result yet, and the row hides the ping text for any value not
        // above zero.
        val pings = remember { ArrayList<MutableState<Long>>() }
        // True while a ping round is in flight. pingServers sets it but never clears it itself.
        val pinging = remember { mutableStateOf(false) }
        // On start, each configured server is copied in order together with a matching -1 ping
        // entry, and then the first round is launched.
        LifecycleEffect(onStarted = {
            for(server in config.Config.servers){
                servers.add(mutableStateOf(server))
                pings.add(mutableStateOf(-1L))
            }
            pingServers(pings, pinging, servers)
        }){}
        val navigator = LocalNavigator.currentOrThrow
        val scrollState = rememberScrollState()
        Scaffold(
            topBar = {
                topBarContent(navigator)
            },
            floatingActionButton = {
                FloatingActionButton(
                    onClick = fabOnClick(this@ServersList, pings, pinging, servers),
                ) {
                    fabContent(pinging)
                }
            },
            content = { paddingValues ->
                serversContent(scrollState, this@ServersList, servers, pings, paddingValues)
            }
        )
    }
    fun pingServers(pings: ArrayList<MutableState<Long>>,
                    pinging: MutableState<Boolean>,
                    servers: ArrayList<MutableState<config.Server>>){
        // Ignore the request while a ping round is already running, so rounds never overlap, and
        // when there is nothing to ping, since no callback would end the round.
        if(pinging.value || servers.isEmpty())return
        pinging.value = true

        // shared counter of finished pings across all callbacks
        var pingCounter = Ref.IntRef()
        // One request goes out per server. IntRef is a mutable box, so every callback built in
        // this loop holds the same counter object rather than its own copy of an int.
        for(i in servers.indices){
            ApiHelper.ping(servers[i].value, pingCallback(
                i,
                pings,
                pingCounter,
                servers,
                pinging
            ))
        }
    }
    /**
     * The whole row is the click target through selectable with the RadioButton role. The
     * RadioButton gets a null onClick, so it only mirrors state, and it repeats the row's selected
     * expression so both agree. For example, when fastestServerSelected is true every concrete row
     * shows as unselected, even if selectedServer's id matches.
     */
    @Composable
    fun Server(ping: MutableState<Long>, server: Server) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(
                    selected = (UiState.fastestServerSelected.value == false && UiState.freeServerSelected.value == false && UiState.selectedServer.value.id == server.id),
                    onClick = serverOnClick(server),
                    role = Role.RadioButton
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The flag is loaded from flags/<country>.png, so each server's country value needs a
            // matching image resource.
            Image(
                painter = painterResource("flags/${server.country}.png"),
                "",
                modifier = Modifier
                    .width(40.dp)
                    .height(40.dp)
                    .padding(10.dp)
            )
            Text(
                text = server.name,
                modifier = Modifier.padding(12.dp),
                style = MaterialTheme.typography.bodyLarge
            )
            // A weight of 1f takes up the remaining width, which pushes the ping text and the
            // radio button to the far end of the row.
            Spacer(Modifier.weight(1f))
            // With the initial -1, or with 0, nothing is shown. A value of 85 prints the unit text
            // followed by 85.
            if (ping.value > 0) {
                Text(
                    text = " ms ",
                    fontSize = 14.sp
                )
                Text(
                    text = ping.value.toString(),
                    fontSize = 14.sp
                )
            }
            RadioButton(
                selected = (UiState.fastestServerSelected.value == false && UiState.freeServerSelected.value == false && UiState.selectedServer.value.id == server.id),
                onClick = null,
                modifier = Modifier.padding(10.dp)
            )
        }
    }

    /**
     * Selection here reads UiState.fastestServerSelected directly. It uses the same pattern as
     * Server, where the row handles the click, and its icon is tinted with the theme's
     * onSecondaryContainer colour.
     */
    @Composable
    fun FastestServer() {
        Row(Modifier
            .fillMaxWidth()
            .selectable(
                selected = UiState.fastestServerSelected.value,
                onClick = fastestServerOnClick,
                role = Role.RadioButton
            ),
            verticalAlignment = Alignment.CenterVertically
        ){
            Image(painter = painterResource("languages.xml"), "",
                modifier = Modifier
                    .width(40.dp)
                    .height(40.dp)
                    .padding(10.dp),
                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSecondaryContainer)
            )
            Text(
                text = "سریع ترین سرور",
                modifier = Modifier.padding(12.dp),
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(Modifier.weight(1f))
            RadioButton(
                selected = UiState.fastestServerSelected.value,
                onClick = null,
                modifier = Modifier.padding(10.dp)
            )
        }
    }

    /**
     * Mirrors FastestServer, but the selection is read from freeServerSelected and clicks go to
     * freeServerOnClick.
     */
    @Composable
    fun FreeServer() {
        Row(Modifier
            .fillMaxWidth()
            .selectable(
                selected = UiState.freeServerSelected.value,
                onClick = freeServerOnClick,
                role = Role.RadioButton
            ),
            verticalAlignment = Alignment.CenterVertically
        ){
            Image(painter = painterResource("languages.xml"), "",
                modifier = Modifier
                    .width(40.dp)
                    .height(40.dp)
                    .padding(10.dp),
                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSecondaryContainer)
            )
            Text(
                text = "سرور رایگان",
                modifier = Modifier.padding(12.dp),
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(Modifier.weight(1f))
            RadioButton(
                selected = UiState.freeServerSelected.value,
                onClick = null,
                modifier = Modifier.padding(10.dp)
            )
        }
    }
}
