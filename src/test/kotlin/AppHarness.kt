import android.os.Looper
import androidx.activity.compose.activityContents
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import backend.BackendServer
import io.ktor.network.sockets.awaitClosed
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pro.fendetor.MainActivity
import pro.fendetor.MyApplication
import unnamed.ConnectionState
import unnamed.UiState

/**
 * The app as Android starts it: Robolectric has created MyApplication (whose tunnel core stand-in
 * connects to its socket), the backend stand-in runs on loopback, and MainActivity's composable is
 * shown in a Compose test scene. Each test class runs in a JVM of its own (see pom.xml); between the
 * tests of a class the tunnel socket is closed again so that the next MyApplication can bind it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    @get:Rule
    val compose = createComposeRule()

    lateinit var activityController: ActivityController<MainActivity>
    val activity: MainActivity get() = activityController.get()
    private val shown = mutableStateOf<MainActivity?>(null)

    @Before
    fun startApp() {
        waitFor { MyApplication.controller.sockets.size == 1 }
        // UiState outlives a test in this JVM; a new process starts disconnected
        UiState.connectionState = ConnectionState.Disconnected
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        shown.value = activity
        compose.setContent { shown.value?.let { activityContents[it]?.invoke() } }
    }

    /**
     * Destroys the activity and shows a new one, as after a restart of the activity.
     */
    fun restartActivity() {
        activityController.pause().stop().destroy()
        shown.value = null
        compose.waitForIdle()
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        shown.value = activity
        compose.waitForIdle()
    }

    @After
    fun stopApp() {
        activityController.pause().stop().destroy()
        MyApplication.controller.stop()
        waitFor { MyApplication.controller.sockets.isEmpty() }
        MyApplication.controller.serverSocket.close()
        runBlocking { MyApplication.controller.serverSocket.awaitClosed() }
    }

    /**
     * Waits for what another thread (the tunnel core, the backend) does, running the main looper meanwhile.
     */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        val backend = BackendServer(52380).apply { start() }

        init {
            // What the app's own GlobalScope coroutines throw (the tunnel socket closed between tests)
            // is not the Compose test's failure.
            Class.forName("kotlinx.coroutines.test.TestScopeKt")
                .getMethod("setCatchNonTestRelatedExceptions", Boolean::class.java).invoke(null, false)
        }
    }
}
