import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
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
}
