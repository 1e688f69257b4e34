/*
 * Connects through servers flagged for Tor or for Warp and checks what reaches the tunnel side.
 * For Tor that is the torrc written for TorService and a bound connection; for Warp it is the
 * stored Warp account's private key inside the server the activity holds. connect() sets the
 * UiState values the servers list would, grants VPN consent ahead of time, taps connect and runs
 * the started MyVpnService by hand.
 */
import android.content.ComponentName
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import api.ApiHelper.json
import config.Config
import config.Server
import config.TorServerConfig
import config.WarpAccount
import config.settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.torproject.jni.TorService
import pro.fendetor.MyVpnService
import pro.fendetor.TorManager
import unnamed.ConnectionState
import unnamed.UiState

class TorWarpRobolectricTest : AppHarness() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Chooses the server as the servers list does, then connects (VPN consent given before). */
    private fun connect(server: Server) {
        UiState.servers.value = Config.servers + server
        UiState.fastestServerSelected.value = false
        UiState.selectedServer.value = server
        compose.waitForIdle()
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent screen is started.
        ShadowVpnService.setPrepareResult(null)
        compose.onNodeWithText("اتصال").performClick()
        waitFor { shadowOf(app).peekNextStartedService() != null }
        // Robolectric only records started services, so the intent is taken here and the service
        // is built, created and sent onStartCommand.
        Robolectric.buildService(MyVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        compose.waitUntil(15_000) { UiState.connectionState == ConnectionState.Connected }
    }

    /**
     * Copies the first server's IoServerConfig, so only the id and the two flags differ.
     */
    private fun server(id: String, tor: Boolean = false, warp: Boolean = false) =
        Server(id = id, IoServerConfig = Config.servers[0].IoServerConfig, UseTor = tor, UseWarp = warp)

    @Test
    fun torServerWritesTorrcBindsTorAndConnectsOnceTheCircuitIsUp() {
        System.setProperty("robolectric.bindRealServices", "true")
        compose.waitUntil(15_000) { UiState.session.value.id != 0 }
        connect(server("tor", tor = true))
        val torrc = TorService.getTorrc(app).readLines()
        assertTrue(torrc.contains("SOCKSPort 127.0.0.1:42090"))
        assertEquals(Config.middles.map { "MiddleNodes $it" }, torrc.filter { it.startsWith("MiddleNodes ") })
        assertEquals(Config.exits.map { "ExitNodes $it" }, torrc.filter { it.startsWith("ExitNodes ") })
        // UseBridges 1 must come before the Bridge lines; the filter catches both because each
        // contains "Bridge".
        assertEquals(listOf("UseBridges 1") + Config.bridges.map { "Bridge $it" }, torrc.filter { it.contains("Bridge") })
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
    }

    @Test
    fun torrcHasNoBridgeLinesWithoutBridges() {
        // Binding TorService fails here, so only the file the manager writes is checked.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, TorService::class.java))
        TorManager(Robolectric.buildService(MyVpnService::class.java).create().get()).startTorService(TorServerConfig())
        val torrc = TorService.getTorrc(app).readText()
        assertFalse(torrc, torrc.contains("Bridge"))
    }

    @Test
    fun warpServerCarriesTheStoredWarpAccountToTheCore() {
        waitFor { settings.getString("warpAccount", "{}") != "{}" }
        val account = json.decodeFromString(WarpAccount.serializer(), settings.getString("warpAccount", "{}"))
        connect(server("warp", warp = true))
        val handed = json.encodeToString(Server.serializer(), activity.selectedServer!!)
        // The emptiness check keeps contains from passing on an empty key.
        assertTrue(handed, account.PrivateKey.isNotEmpty() && handed.contains(account.PrivateKey))
    }
}
