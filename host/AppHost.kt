import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import config.localSettingVersion
import java.io.File
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Test
import pelrivanserver.PelriVanServer
import unnamed.UiState

/**
 * The app's host for README's start command (`mvn -Pstart test`): the app starts as in the tests,
 * and once its session exists the screen is written to target/app-start.png and its texts printed.
 */
class AppHost : AppHarness() {
    @Test
    fun start() {
        compose.waitUntil(20_000) { UiState.session.value.id != 0 }
        compose.waitForIdle()
        val file = File("target/app-start.png")
        ImageIO.write(compose.onRoot().captureToImage().toAwtImage(), "png", file)
        println("Screen written to ${file.absolutePath}; its texts:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    companion object {
        /** The remote configuration replacement on the port PelriVanClient reads, with a version the app applies. */
        val pelriVan = PelriVanServer(52381).apply {
            values.putAll(mapOf("version" to JsonPrimitive(localSettingVersion + 1), "support" to JsonPrimitive("https://t.me/start_support")))
            start()
        }
    }
}
