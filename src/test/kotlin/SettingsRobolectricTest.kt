/*
 * Opens the settings screen through the menu and checks that the theme choice and the two
 * ad-blocking switches change what is shown and are written as strings to the "config"
 * preferences. The switches are also read back after the activity restarts.
 */
import android.content.Context
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import screens.theme.md_theme_dark_background
import screens.theme.md_theme_light_background
import unnamed.UiState

class SettingsRobolectricTest : AppHarness() {
    private val blockAds = "مسدود کردن تبلیغات"
    private val blockIrAds = "مسدود کردن تبلیغات ایرانی"

    private fun openSettings() {
        compose.waitUntil(15_000) { UiState.session.value.id != 0 }
        compose.onNodeWithContentDescription("menu").performClick()
        compose.waitForIdle()
        // More than one node carries this text, so the first is clicked.
        compose.onAllNodesWithText("تنظیمات").onFirst().performClick()
        compose.waitForIdle()
    }

    private fun stored(key: String) =
        activity.getSharedPreferences("config", Context.MODE_PRIVATE).getString(key, null)

    // The colour of the screen's empty lower corner.
    private fun background() = compose.onRoot().captureToImage().toPixelMap().let { it[5, it.height - 5] }

    @Test
    fun darkThemeSwitchesTheColoursAndIsStored() {
        openSettings()
        // The light background shows before any choice is made, sampled by background() near the
        // lower-left corner.
        assertEquals(md_theme_light_background, background())
        compose.onNodeWithText("تاریک").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("تاریک").assertIsSelected()
        assertEquals(md_theme_dark_background, background())
        // Dark is stored as the string "1".
        assertEquals("1", stored("theme"))
    }

    @Test
    fun adTogglesFlipAreStoredAndReadBackAfterRestart() {
        openSettings()
        // Each switch's starting state is asserted before its click, so after both clicks blockAds
        // is off and blockIrAds is on, which is what the stored strings and the restarted screen
        // must show.
        compose.onNodeWithText(blockAds).assertIsOn().performClick()
        compose.onNodeWithText(blockIrAds).assertIsOff().performClick()
        compose.waitForIdle()
        assertEquals("false", stored("blockAds"))
        assertEquals("true", stored("blockIrAds"))
        restartActivity()
        openSettings()
        compose.onNodeWithText(blockAds).assertIsOff()
        compose.onNodeWithText(blockIrAds).assertIsOn()
    }
}
