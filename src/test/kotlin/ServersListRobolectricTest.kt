/*
 * Drives the servers list of the running app through AppHarness's Compose rule, opening it by its
 * title once the backend has given a session. One test checks that a ping round ends with a time
 * shown for each server; the other checks that picking a server marks it and stores its id with
 * fastestServer "false", and that picking the fastest entry afterwards flips both back.
 */
import android.content.Context
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import config.Config
import org.junit.Assert.assertEquals
import org.junit.Test
import unnamed.UiState

class ServersListRobolectricTest : AppHarness() {
    /**
     * A getter, so each use reads Config.servers as it is then, not once at construction.
     */
    private val servers get() = Config.servers

    private fun openServersList() {
        compose.waitUntil(15_000) { UiState.session.value.id != 0 }
        compose.onNodeWithText("انتخاب سرور").performClick()
        compose.waitForIdle()
    }

    private fun stored(key: String) =
        activity.getSharedPreferences("config", Context.MODE_PRIVATE).getString(key, null)

    @Test
    fun pingRoundShowsEachServersTime() {
        openServersList()
        servers.forEach { compose.onNodeWithText(it.name).assertExists() }
        // This is an exact-text match on one " ms " label per row, so the count equals the server
        // count only once every row has its time.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(" ms ").fetchSemanticsNodes().size == servers.size }
        // The floating button starts a new round, which ends again with every time shown.
        compose.onNodeWithContentDescription("ping").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("ping").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(" ms ").assertCountEquals(servers.size)
    }

    @Test
    fun chosenServerIsMarkedAndStoredUntilFastestIsChosen() {
        // Needs at least two servers in Config.
        val server = servers[1]
        openServersList()
        compose.onNodeWithText(server.name).performClick()
        compose.onNodeWithText(server.name).assertIsSelected()
        compose.onNodeWithText("سریع ترین سرور").assertIsNotSelected()
        compose.onNodeWithContentDescription("back").performClick()
        compose.waitForIdle()
        assertEquals(server.id, stored("selectedServerId"))
        assertEquals("false", stored("fastestServer"))

        compose.onNodeWithText("انتخاب سرور").performClick()
        compose.onNodeWithText("سریع ترین سرور").performClick()
        compose.onNodeWithText(server.name).assertIsNotSelected()
        compose.onNodeWithText("سریع ترین سرور").assertIsSelected()
        compose.waitForIdle()
        assertEquals("true", stored("fastestServer"))
    }
}
