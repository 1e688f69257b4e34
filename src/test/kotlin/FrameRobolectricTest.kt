/*
 * UI tests of the main frame under AppHarness. The main screen appears once the session has an id,
 * and each listed drawer entry opens a screen that has a back button. A stored SoftUpdateVersion
 * shows its dialog after an activity restart, until the dialog is closed.
 */
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bugsee.library.Bugsee
import config.settings
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.UiState

class FrameRobolectricTest : AppHarness() {

    private fun waitForMainScreen() {
        compose.waitUntil(15_000) { UiState.session.value.id != 0 }
        compose.waitForIdle()
    }

    @Test
    fun startShowsTheMainScreenOnceTheSessionExists() {
        waitForMainScreen()
        compose.onNodeWithContentDescription("menu").assertExists()
        compose.onNodeWithText("اتصال").assertExists()
        compose.onNodeWithText("انتخاب سرور").assertExists()
        compose.onNodeWithText("بسته ها").assertExists()
        compose.onNodeWithText("افزایش موجودی").assertExists()
    }

    @Test
    fun drawerEntriesOpenTheirScreens() {
        waitForMainScreen()
        // Each pair is a drawer entry and a text shown on the screen it opens. onLast clicks the
        // final node carrying the entry's text when more than one matches.
        for ((entry, shown) in listOf("تنظیمات" to "پوسته سیستم", "درباره" to "نسخه 11", "سرورها" to "سریع ترین سرور")) {
            compose.onNodeWithContentDescription("menu").performClick()
            compose.waitForIdle()
            compose.onAllNodesWithText(entry).onLast().performClick()
            compose.waitForIdle()
            compose.onNodeWithText(shown).assertExists()
            compose.onNodeWithContentDescription("back").performClick()
            compose.waitForIdle()
        }
    }

    @Test
    fun storedSoftUpdateShowsTheDialogUntilClosed() {
        waitForMainScreen()
        compose.onNodeWithText("نسخه جدید").assertDoesNotExist()
        // Written to settings while the activity is running. The dialog is checked only after
        // restartActivity builds a new one.
        settings["SoftUpdateVersion"] = 11
        restartActivity()
        compose.onNodeWithText("نسخه جدید").assertExists()
        compose.onNodeWithText("بستن").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("نسخه جدید").assertDoesNotExist()
    }
}
