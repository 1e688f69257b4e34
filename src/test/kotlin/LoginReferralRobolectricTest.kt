/*
 * UI tests of the login, sign-up and referral screens. A second user is made by posting straight
 * to the backend's /api endpoint. submit opens the form from the drawer, fills it in and waits for
 * the expected snack text. Each outcome is then read from what stays on screen afterwards.
 */
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import api.ApiHelper
import api.requests.models.Session
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import unnamed.UiState

class LoginReferralRobolectricTest : AppHarness() {

    private fun openFromDrawer(entry: String) {
        compose.waitUntil(15_000) { UiState.session.value.id != 0 }
        compose.onNodeWithContentDescription("menu").performClick()
        compose.waitForIdle()
        compose.onAllNodesWithText(entry).onFirst().performClick()
        compose.waitForIdle()
    }

    private fun submit(username: String, password: String, signIn: Boolean, snack: String) {
        openFromDrawer("ورود / ثبت نام")
        // The form is filled without this click for sign-up. For sign-in, this click switches the
        // form, and the same text is clicked again below to submit.
        if (signIn) compose.onNodeWithText("ورود").performClick()
        compose.onNodeWithText("نام کاربری").performTextInput(username)
        compose.onNodeWithText("رمز عبور").performTextInput(password)
        snackAfter(snack) { compose.onNodeWithText(if (signIn) "ورود" else "ثبت نام").performClick() }
    }

    // A snack stays 4 s of the test clock, which waiting for idle runs through: step the clock by hand meanwhile.
    private fun snackAfter(text: String, action: () -> Unit) {
        compose.mainClock.autoAdvance = false
        action()
        compose.waitUntil(10_000) {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
        // Restored so that later waits advance the clock on their own again.
        compose.mainClock.autoAdvance = true
    }

    /** A request of another device's app to the backend; its answer read as a Session. */
    private fun backend(command: String, content: String): Session {
        // The body carries Command and Content, where Content is itself a JSON string.
        val request = buildJsonObject { put("Command", command); put("Content", content) }.toString()
        val connection = URL("http://127.0.0.1:52380/api").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(request.toByteArray()) }
        // HttpURLConnection throws from inputStream on an error status, so a refused request fails
        // the test instead of being decoded.
        return ApiHelper.json.decodeFromString(Session.serializer(), connection.inputStream.reader().readText())
    }

    /**
     * A session for another fingerprint, so its user is separate from the one the app under test
     * has.
     */
    private fun otherUser() = backend("js_NewSession", """{"Fingerprint":"other","OS":"android"}""")

    @Test
    fun signUpThenSignInShowsTheUsernameInTheDrawer() {
        submit("sara", "secret", signIn = false, snack = "ثبت نام موفق")
        compose.onNodeWithText("انتخاب سرور").assertExists()
        submit("sara", "secret", signIn = true, snack = "ورود موفق")
        compose.onNodeWithContentDescription("menu").performClick()
        compose.waitForIdle()
        // The main screen's profile and the drawer.
        compose.onAllNodesWithText("sara").assertCountEquals(2)
    }

    @Test
    fun wrongPasswordShowsTheBackendsErrorAndKeepsTheForm() {
        val other = otherUser()
        // Registers "reza" from the other session. The app's own session then signs in with the
        // wrong password.
        backend("js_Signup", """{"username":"reza","password":"right","token":"${other.token}"}""")
        submit("reza", "wrong", signIn = true, snack = "نام کاربری یا رمز عبور اشتباه است")
        compose.onNodeWithText("reza").assertExists()
        compose.onNodeWithText("ورود").assertExists()
    }

    @Test
    fun referralIsAcceptedOnceAndRefusedTheSecondTime() {
        // Another user's id, so the code used below is not the signed-in user's own.
        val friend = otherUser().user_id.toString()
        for ((answer, leaves) in listOf("کد معرف ثبت شد" to true, "کد معرف قبلا ثبت شده است" to false)) {
            openFromDrawer("معرفی دوستان")
            compose.onNodeWithText("Referral Id").performTextInput(friend)
            snackAfter(answer) { compose.onNodeWithText("Done").performClick() }
            compose.waitForIdle()
            // Accepted: back on the main screen; refused: the form stays.
            assertEquals(leaves, compose.onAllNodesWithText("Referral Id").fetchSemanticsNodes().isEmpty())
        }
    }
}
