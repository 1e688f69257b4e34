/*
 * Robolectric UI tests of the deposit flow under AppHarness. Each test starts from a live session,
 * opens the deposit screen from the main screen, and checks the result against the backend on port
 * 52380. newExchange leaves the Compose clock under manual control, so later steps move time with
 * advanceTimeBy. One test instead checks that a Config.getBooleanState value is still persisted
 * after its only composition is closed. The last test checks that a refused deposit keeps the user
 * on the same screen.
 */
import android.content.ClipboardManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import config.Config
import config.settings
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import unnamed.UiState

class DepositRobolectricTest : AppHarness() {

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Collects the Text of every node containing ":" and returns the first in two-digit
     * minutes:seconds form. It throws NoSuchElementException if there is none. The fixed width is
     * what makes string comparison work, for example "09:57" < "10:00".
     */
    private fun countdown(): String = compose.onAllNodesWithText(":", substring = true).fetchSemanticsNodes()
        .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }.first { it.matches(Regex("\\d\\d:\\d\\d")) }

    /**
     * Opens Deposit from the main screen and pays the amount in litecoin: its Transaction screen opens.
     * Transaction's countdown and 30 s refresh always have a delay pending, so from here on the test
     * clock moves only when the test moves it (frame by frame while waiting).
     */
    private fun newExchange(amount: String) {
        compose.waitUntil(15_000) { UiState.session.value.id != 0 }
        compose.onNodeWithText("افزایش موجودی").performClick()
        waitForText("مقدار واریز")
        // Cleared first so that the typed amount replaces whatever the field holds, instead of
        // being added to it.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(amount)
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("لایت کوین").performClick()
        waitForText("مبلغ: $amount تومان")
        compose.mainClock.advanceTimeBy(1_000) // the screen transition ends
    }

    @Test
    fun paymentButtonOpensTheTransactionWithCountdownCopyAndLink() {
        newExchange("250000")
        val start = countdown()
        compose.mainClock.advanceTimeBy(3_000)
        // After 3 s of test clock a countdown at "14:59" reads "14:56", which sorts lower as a
        // string.
        assertTrue(countdown() < start)
        compose.onAllNodesWithContentDescription("copy").onFirst().performClick()
        // The copy button puts text on the system clipboard. The test then checks that the same
        // text is shown on screen.
        val copied = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        compose.onNodeWithText(copied).assertExists()
        compose.onNodeWithText("پرداخت").performClick()
        // Payment starts an outside activity. Its URL must point at the local backend's /pay/
        // path.
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("http://127.0.0.1:52380/pay/"))
    }

    @Test
    fun historyCardReopensTheExchangeAndCancelShowsItCancelled() {
        newExchange("260000")
        compose.onNodeWithContentDescription("back").performClick()
        waitForText("وضعیت: در انتظار پرداخت")
        // autoAdvance is still off from newExchange, so each screen change needs the clock moved
        // by hand before its content can be clicked.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("مبلغ: 260000 تومان", substring = true).performClick()
        waitForText("لغو")
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("لغو").performClick()
        compose.onNodeWithText("بله").performClick()
        waitFor { UiState.snack == "تراکنش لغو شد" }
        waitForText("وضعیت: لغو شده")
    }

    /** The header's settings ("tron", "irt") are such cached states. */
    @Test
    fun cachedSettingStateIsStillStoredAfterItsFirstCallerLeaves() {
        lateinit var state: MutableState<Boolean>
        // The scene is closed straight away, so the state's first caller has already left
        // composition when the value is written below.
        ImageComposeScene(10, 10) { state = Config.getBooleanState("cachedState", false) }.close()
        waitFor { settings.getString("cachedState", "") == "false" }
        state.value = true
        // Outside a composition, a write to the state reaches its observers only when apply
        // notifications are sent. That is why the call is repeated inside the polling loop.
        waitFor { Snapshot.sendApplyNotifications(); settings.getBoolean("cachedState", false) }
    }

    @Test
    fun refusedAmountKeepsDepositAndSaysSo() {
        compose.waitUntil(15_000) { UiState.session.value.id != 0 }
        compose.onNodeWithText("افزایش موجودی").performClick()
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNodeWithText("بیت کوین").performClick()
        // With the field cleared, choosing this option makes the backend refuse, and the app
        // reports the refusal through snackError, not snack.
        waitFor { UiState.snackError == "خطا در ایجاد پیش فاکتور" }
        compose.waitForIdle()
        compose.onNodeWithText("بیت کوین").assertExists()
    }
}
