/*
 * Checks each remote config source against the stored version. The sources are Firebase pushes on
 * /topics/config, the PelriVan server on port 52381, the backend's remoteConfig, and direct
 * Config.saveRemoteConfig calls. Each test reads the stored version and offers values above, equal
 * to or below it. Only a strictly higher version is written to settings. Values from other topics
 * and from the seeded version-0 configs are never stored.
 */
import androidx.compose.ui.test.onNodeWithText
import com.google.firebase.messaging.RemoteMessage
import config.Config
import config.localSettingVersion
import config.settings
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import pelrivanserver.PelriVanServer
import pro.fendetor.MyFirebaseMessagingService
import unnamed.UiState

/**
 * Each source starts out holding an older config (version 0, see companion); the tests then give
 * it a newer one. Versions are taken from the stored one, as the tests of a class share the settings.
 */
class RemoteConfigRobolectricTest : AppHarness() {
    /**
     * Falls back to localSettingVersion when no version has been stored yet.
     */
    private val version get() = settings.getInt("version", localSettingVersion)

    /**
     * A new service instance for each push. from decides the topic, and data becomes the message's
     * key-value map.
     */
    private fun push(from: String, vararg data: Pair<String, String>) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(from, mapOf(*data)))

    private fun waitForSession() = compose.waitUntil(15_000) { UiState.session.value.id != 0 }

    @Test
    fun pushedConfigWithAHigherVersionIsShownAndALowerOneOrAnotherTopicChangesNothing() {
        waitForSession()
        val v = version
        push("/topics/config", "version" to "${v + 2}", "SoftUpdateVersion" to "11")
        // Lower than the v+2 just stored, so its SoftUpdateVersion of 0 must not replace 11.
        push("/topics/config", "version" to "${v + 1}", "SoftUpdateVersion" to "0")
        // A different topic, so it is ignored despite having the highest version.
        push("/topics/news", "version" to "${v + 3}", "SoftUpdateVersion" to "0")
        restartActivity()
        compose.onNodeWithText("نسخه جدید").assertExists()
        assertEquals(v + 2, version)
    }

    @Test
    fun pelriVanClientStoresANewerVersionOnly() {
        waitForSession()
        // Replaces the seeded version-0 values with a config one above the stored version. The
        // restart below is what leads the app to fetch it.
        pelriVan.values.clear()
        pelriVan.values.putAll(mapOf("version" to JsonPrimitive(version + 1), "PelriVanNew" to JsonPrimitive("new")))
        restartActivity()
        waitFor { settings.getString("PelriVanNew", "") == "new" }
        // The seeded config had version 0, so its key was never stored.
        assertEquals("", settings.getString("PelriVanOld", ""))
    }

    @Test
    fun serverConfigStoresANewerVersionOnly() {
        waitForSession()
        backend.remoteConfig.clear()
        backend.remoteConfig.putAll(mapOf("version" to "${version + 1}", "ServerNew" to "new"))
        restartActivity()
        waitFor { settings.getString("ServerNew", "") == "new" }
        assertEquals("", settings.getString("ServerOld", ""))
    }

    @Test
    fun aConfigAppliesOnlyAboveTheStoredVersionWhicheverSourceStoredIt() {
        waitForSession()
        val v = version
        push("/topics/config", "version" to "${v + 2}")
        // Same version as the push just stored, so it is not applied and Rule stays empty.
        Config.saveRemoteConfig(hashMapOf("version" to "${v + 2}", "Rule" to "equal"))
        Config.saveRemoteConfig(hashMapOf("version" to "${v + 1}", "Rule" to "older"))
        assertEquals("", settings.getString("Rule", ""))
        Config.saveRemoteConfig(hashMapOf("version" to "${v + 3}", "Rule" to "newer"))
        assertEquals("newer", settings.getString("Rule", ""))
    }

    companion object {
        val pelriVan = PelriVanServer(52381).apply {
            values.putAll(mapOf("version" to JsonPrimitive(0), "PelriVanOld" to JsonPrimitive("old")))
            start()
        }

        init {
            // Seeds the backend inherited from AppHarness's companion with a version-0 config
            // before any test of this class runs.
            backend.remoteConfig.putAll(mapOf("version" to "0", "ServerOld" to "old"))
        }
    }
}
