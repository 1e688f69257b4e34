/*
 * Tests FeedbackManager against a FeedbackServer on a free port, whose URL is published in the
 * feedback.server.url system property. Each test launches Bugsee with its own random app token, so
 * the messages kept by the shared server stay separate per test. The test then builds a
 * FeedbackManager whose callback collects loaded and newly arrived messages into thread-safe
 * lists. waitFor polls for up to 20 s and idles the main looper between checks, so work posted to
 * the main thread can run.
 */
import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import com.bugsee.library.Bugsee
import com.bugsee.library.c_2
import com.bugsee.library.resourcestore.b_2
import com.bugsee.library.serverapi.data.feedback.InitialMessage
import com.bugsee.library.serverapi.data.feedback.ReceivedMessage
import feedback.FeedbackManager
import feedback.FeedbackState
import feedbackserver.FeedbackServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * FeedbackManager through its public calls (the app does not show feedback messages), on a plain
 * Application with the SDK launched under an app token of each test's own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedbackManagerRobolectricTest {
    companion object {
        /**
         * Initialised along with the class, so the property is set before any test launches
         * Bugsee.
         */
        val server = FeedbackServer(0).also { System.setProperty("feedback.server.url", it.url()) }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A new token per test, since JUnit creates a new instance of the class for each test method.
     */
    private val token = "app-" + UUID.randomUUID()
    private val loaded = CopyOnWriteArrayList<ReceivedMessage>()
    private val newMessages = CopyOnWriteArrayList<ReceivedMessage>()
    private val callback = object : FeedbackManager.FeedbackCallback {
        override fun onStateChanged() {}
        override fun onInitialMessageAdded(message: InitialMessage) {}
        override fun onInitialMessageReplied(message: InitialMessage, reply: ReceivedMessage) {}
        override fun onNewMessages(messages: ArrayList<ReceivedMessage>) { newMessages += messages }
        override fun onMessagesLoaded(messages: ArrayList<ReceivedMessage>) { loaded += messages }
    }

    private fun start(): FeedbackManager {
        Bugsee.launch(app, token, hashMapOf())
        return FeedbackManager().apply { initialize(b_2(emptyList())); addListener(callback, false) }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun sentMessageReachesTheServerAndTheReplyArrivesAndIsMarkedRead() {
        val feedback = CopyOnWriteArrayList<String>()
        val manager = start()
        manager.setListener { feedback += it }
        manager.onInitialMessageSent(InitialMessage().apply { text = "سلام" })
        // Sending completes asynchronously, so the test waits on the server's record rather than
        // on the manager.
        waitFor { server.messages(token).any { it.text == "سلام" } }

        val reply = server.reply(token, "How can we help?")
        manager.startPolling()
        waitFor { loaded.any { it._id == reply._id } && "How can we help?" in feedback }
        // single also fails if the reply's id is stored more than once. Status Read shows that
        // loading the reply reported it back to the server.
        waitFor { server.messages(token).single { it._id == reply._id }.status == ReceivedMessage.Status.Read }
        manager.stopPolling()
    }

    @Test
    fun listenerSetAfterResumeStartsLongPolling() {
        val manager = start()
        manager.resume()
        // taskCount from c_2.v().G() is read before and after setListener. A rise means
        // setListener scheduled work when called after resume.
        val scheduled = c_2.v().G().taskCount
        manager.setListener { }
        assertTrue(c_2.v().G().taskCount > scheduled)
        manager.pause()
    }

    @Test
    fun offlineWithoutMessagesShowsTheDefaultGreeting() {
        // With no active network, handleNetworkState takes the offline path, and the default
        // greeting comes from app resources.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val manager = start()
        manager.handleNetworkState()
        assertEquals(listOf(app.getString(pro.fendetor.android.R.string.feedback_default_greeting)), newMessages.map { it.text })
        assertTrue(newMessages.single().isSynthetic)
        assertEquals(FeedbackState.Reason.NetworkRelated, manager.loadState.reason)
    }

    @Test
    fun firstPageOnlineStartsWithTheServersGreeting() {
        server.greeting = "خوش آمدید"
        val manager = start()
        manager.handleNetworkState()
        waitFor { newMessages.isNotEmpty() }
        assertEquals("خوش آمدید", newMessages.single().text)
        assertTrue(newMessages.single().isSynthetic)
        // Reset because the server is shared by all tests of the class.
        server.greeting = null
    }
}
