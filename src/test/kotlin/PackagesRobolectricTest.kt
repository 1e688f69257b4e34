/*
 * UI tests of the packages and affiliate screens, against the AppHarness backend. Expected names
 * come from packages.json, and each one is checked against the list the app shows. backend.paid
 * decides whether a purchase succeeds. unpaid() resets it after each test, because the backend
 * lives for the whole class. Snack outcomes are read from UiState rather than from the screen.
 */
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import api.ApiHelper
import api.requests.models.Package
import kotlinx.serialization.builtins.ListSerializer
import org.junit.After
import org.junit.Test
import unnamed.UiState
import utils.ResourceReader

class PackagesRobolectricTest : AppHarness() {
    /**
     * Indices 0 to 2 are used below, so the file must list at least three packages.
     */
    private val packages = ApiHelper.json.decodeFromString(ListSerializer(Package.serializer()), ResourceReader.readTextResource("packages.json"))

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** The message the app hands to its snackbar (the snackbar itself is gone once the test clock runs on). */
    private fun waitForSnack(text: String) = waitFor { UiState.snack == text || UiState.snackError == text }

    /**
     * Clicks the first match, so a text shown on several nodes does not fail the lookup the way a
     * single-node query would.
     */
    private fun click(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).onFirst().performClick()

    private fun openPackages() {
        compose.waitUntil(15_000) { UiState.session.value.id != 0 }
        click("بسته ها")
        waitForText(packages[0].name)
    }

    @After
    fun unpaid() { backend.paid = false }

    @Test
    fun listShowsTheBackendsPackagesAndAnUnpaidPurchaseShowsItsError() {
        openPackages()
        packages.forEach { compose.onNodeWithText(it.name, substring = true).assertExists() }
        click(packages[1].name, substring = true)
        click("Comprar")
        // With backend.paid left false, this message is the expected outcome of the purchase.
        waitForSnack("not enough in the wallet")
        compose.waitForIdle()
        compose.onNodeWithText("تاریخچه خرید").assertExists()
    }

    @Test
    fun paidPurchaseShowsSuccessAndTheBoughtPackageInHistory() {
        backend.paid = true
        openPackages()
        click(packages[2].name, substring = true)
        click("Comprar")
        waitForSnack("بسته با موفقیت خریداری شد")
        openPackages()
        click("تاریخچه خرید")
        waitForText("Package: ${packages[2].name}")
    }

    @Test
    fun affiliateFindsTheUserCreditsThePackageAndLeaves() {
        backend.paid = true
        openAffiliate()
        // Searches for the current user's own id, so the search is sure to find someone.
        compose.onNode(hasSetTextAction()).performTextInput(UiState.session.value.user_id.toString())
        click("Search")
        click(packages[0].name, substring = true)
        // The trailing space keeps "ID:12" from matching inside "ID:123".
        waitForText("offer to ID:${UiState.session.value.user_id} ")
        click("Yes")
        waitForSnack("Offer submitted successfully ✅")
        compose.waitForIdle()
        compose.onNodeWithText("بسته ها").assertExists()
    }

    @Test
    fun affiliateSearchThatFindsNobodyForgetsTheUserFoundBefore() {
        openAffiliate()
        val found = UiState.session.value.user_id.toString()
        compose.onNode(hasSetTextAction()).performTextInput(found)
        click("Search")
        click(packages[0].name, substring = true)
        waitForText("offer to ID:$found ")
        click("No")
        compose.onNode(hasSetTextAction()).performTextInput("999")
        click("Search")
        waitForSnack("کاربری با این مشخصات یافت نشد")
        click(packages[0].name, substring = true)
        waitForText("offer to ID:")
        // After a failed search the confirmation still opens, but it must no longer name the user
        // found earlier.
        compose.onNodeWithText("offer to ID:$found ", substring = true).assertDoesNotExist()
    }

    @Test
    fun affiliateSearchWithAnEmptyFieldSaysSo() {
        openAffiliate()
        click("Search")
        waitForSnack("ID field can't be empty")
    }

    private fun openAffiliate() {
        compose.waitUntil(15_000) { UiState.session.value.id != 0 }
        compose.onNodeWithContentDescription("menu").performClick()
        compose.waitForIdle()
        click("بسته های همکاری")
        waitForText(packages[0].name)
    }
}
