/*
 * Walks the connect button through Android's VPN consent and the service start, both of which
 * Robolectric leaves to the test. The consent activity's result is answered by hand, and each
 * intent the activity starts for MyVpnService is run by hand. The tests cover connecting and
 * disconnecting, traffic figures reaching the screen and a notification, and a refused consent.
 */
import android.app.Activity
import android.app.NotificationManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pro.fendetor.MyVpnService
import unnamed.ConnectionState
import unnamed.UiState
import utils.BytesToString

class VpnRobolectricTest : AppHarness() {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** Runs the service the activity asked Android to start, as Android would. */
    private fun runStartedService(service: ServiceController<MyVpnService>? = null): ServiceController<MyVpnService> {
        waitFor { app.peekNextStartedService() != null }
        val intent = app.nextStartedService
        // On disconnect the new intent goes through withIntent to the service already running;
        // otherwise a service is built and created first.
        return (service?.withIntent(intent) ?: Robolectric.buildService(MyVpnService::class.java, intent).create())
            .startCommand(0, 1)
    }

    /** Taps connect and answers Android's VPN consent dialog. */
    private fun answerConsent(result: Int) {
        compose.waitUntil(15_000) { UiState.session.value.id != 0 }
        compose.onNodeWithText("اتصال").performClick()
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Hands the given result code back to the activity as the answer to the consent request.
        shadowOf(activity).receiveResult(consent.intent, result, null)
    }

    private fun connect(): ServiceController<MyVpnService> {
        answerConsent(Activity.RESULT_OK)
        val service = runStartedService()
        compose.waitUntil(10_000) { UiState.connectionState == ConnectionState.Connected }
        return service
    }

    @Test
    fun connectThenDisconnect() {
        val service = connect()
        compose.onNodeWithText("متصل شد").performClick()
        // The state changes to Disconnecting on the tap itself, before the service has handled the
        // stop intent.
        assertEquals(ConnectionState.Disconnecting, UiState.connectionState)
        runStartedService(service)
        compose.waitUntil(10_000) { UiState.connectionState == ConnectionState.Disconnected }
        compose.onNodeWithText("اتصال").assertExists()
    }

    @Test
    fun trafficFiguresReachTheScreenAndTheNotification() {
        connect()
        activity.request(5000, config.Config.servers[0], """{"Command":"ping","Content":"0"}""") { _, _ -> }
        val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // The figures are looked for in a notification whose text starts with the up arrow.
        waitFor { manager.allNotifications.any { it.extras.getString("android.text").orEmpty().startsWith("↑") } }
        compose.waitUntil(10_000) { UiState.totalUp > 0 && UiState.totalDown > 0 }
        assertTrue(compose.onAllNodesWithText(BytesToString(UiState.totalDown.toLong())).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun refusedConsentStartsNothing() {
        answerConsent(Activity.RESULT_CANCELED)
        // A refused consent leaves no service start queued.
        assertNull(app.peekNextStartedService())
    }
}
