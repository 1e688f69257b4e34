import android.content.Context
import android.os.Build
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.UiState

class SessionRobolectricTest : AppHarness() {

    @Test
    fun sessionFromTheBackendIsKeptAcrossARestart() {
        compose.waitUntil(15_000) { UiState.session.value.id != 0 }
        // a session of this test's own (Config keeps an earlier test's session in memory)
        UiState.logout()
        restartActivity()
        compose.waitUntil(15_000) { UiState.session.value.id != 0 }
        val session = UiState.session.value
        // made by the backend from the request the app sent
        assertEquals(Build.FINGERPRINT to "android", session.fingerprint to session.os)
        assertTrue(session.token.isNotEmpty())
        val preferences = activity.getSharedPreferences("config", Context.MODE_PRIVATE)
        // stored by UiState's collector once the new value is applied
        waitFor { preferences.getString("session", "")!!.contains(session.token) }
        // the info the session start loads afterwards
        waitFor { preferences.contains("info") }
        restartActivity()
        assertEquals(session.token, UiState.session.value.token)
        compose.onNodeWithText("اتصال").assertExists()
    }

    @Test
    fun failedStartOffersRetryThatWorksOnceTheBackendIsBack() {
        compose.waitUntil(15_000) { UiState.session.value.id != 0 }
        backend.stop()
        UiState.logout()
        restartActivity()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("تلاش مجدد").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("خطا در اتصال به سرور").assertExists()
        backend.start()
        compose.onNodeWithText("تلاش مجدد").performClick()
        compose.waitUntil(15_000) { UiState.session.value.id != 0 }
        compose.onNodeWithText("تلاش مجدد").assertDoesNotExist()
    }
}
