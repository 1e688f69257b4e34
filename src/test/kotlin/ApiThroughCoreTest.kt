/*
 * Drives ApiHelper and RequestToBestServerHandler end to end on the JVM. Requests go through the
 * Bridge object into a shared TunnelController, and from there to a BackendServer on port 52381.
 * The companion creates the backend and the controller once per class. connect() waits until the
 * controller has exactly one socket, then points Config.servers at a single "ws" server on the
 * backend's port. Results arrive on callbacks, so each call is wrapped in await, which completes a
 * CompletableFuture from the callback and blocks for at most 15 s.
 */
import api.ApiHelper
import api.RequestToBestServerHandler
import api.requests.models.GetInfoRequest
import api.requests.models.Info
import api.requests.models.Session
import backend.BackendServer
import clientController.ClientController
import config.Config
import config.IoServerConfig
import config.Server
import config.WarpAccount
import config.settings
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.reflect.typeOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import tunnel.TunnelController
import tunnel.TunnelEventListener
import unnamed.BridgeCallback
import unnamed.MmBridge
import unnamed.UiState

/**
 * The API client's rules on the plain JVM: the app's TunnelController with the tunnel core stand-in
 * connected to it, and the backend stand-in on a port of its own, reached through a "ws" server.
 */
class ApiThroughCoreTest {

    /** The part of MainActivity the API client uses: its settings and its tunnel socket. */
    private object Bridge : MmBridge {
        /**
         * A plain map held by a singleton object, so values set in one test are still visible in
         * later tests of the class.
         */
        val config = HashMap<String, String>()
        override fun getConfig(key: String, def: String) = config[key] ?: def
        override fun setConfig(key: String, value: String) { config[key] = value }
        /**
         * request and call go straight to the companion's TunnelController; the other members
         * answer with fixed values or do nothing.
         */
        override fun request(timeout: Int, server: Server, req: String, res: (Int, String) -> Unit) = controller.request(timeout, server, req, res)
        override fun call(timeout: Int, res: (Int, String) -> Unit, vararg req: String) = controller.call(timeout, res, *req)
        /**
         * Answers synchronously, on the calling thread.
         */
        override fun deviceFingerprint(res: (String) -> Unit) = res("test-device")
        override fun platform() = "android"
        override fun init(callback: BridgeCallback) {}
        override fun openLink(link: String) {}
        override fun startVpn(server: Server, token: String) {}
        override fun stopVpn() {}
        override fun copyToClipboard(content: String) {}
    }

    companion object {
        /**
         * Companion properties are initialised together on first use, so reading controller in
         * connect() also starts this backend. Port 52381 must match the Port given in connect().
         */
        val backend = BackendServer(52381).apply { start() }
        val controller = TunnelController().apply {
            start(object : TunnelEventListener {
                // Runs on a new thread so that the listener callback returns without waiting for
                // ClientController to start.
                override fun onStartedListener() { Thread { ClientController.startController(false) }.start() }
                override fun ready() {}
                override fun statistic(up: Int, down: Int, totalUp: Int, totalDown: Int) {}
            })
        }
    }

    /**
     * Creates a future, lets block register callbacks that complete it, then waits up to 15 s. A
     * timeout throws TimeoutException, and an exceptional completion is rethrown wrapped in
     * ExecutionException.
     */
    private fun <T> await(block: (CompletableFuture<T>) -> Unit): T = CompletableFuture<T>().also(block).get(15, TimeUnit.SECONDS)

    /**
     * Polls every 20 ms for up to 10 s. check throws IllegalStateException("timed out") once the
     * deadline passes while the condition is still false.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Before
    fun connect() {
        // Set before each test so that UiState.mmBridge points at Bridge, whose request and call
        // forward to the controller.
        UiState.mmBridge = Bridge
        waitUntil { controller.sockets.size == 1 }
        // Replaces the whole server list, so each test starts with this one entry, named "t",
        // using ws on the backend's port.
        Config.servers = listOf(Server("t", IoServerConfig = IoServerConfig().apply { Protocol = "ws"; Port = 52381 }))
    }

    /**
     * An error string is wrapped in an Error, so get throws instead of returning, and the test
     * fails when no session is created.
     */
    private fun newSession(): Session = await { f -> ApiHelper.createSession(null, null, null, "fp", { f.complete(it) }, { f.completeExceptionally(Error(it)) }) }

    @Test
    fun sessionFromTheBackendThenItsInfo() {
        val session = newSession()
        assertTrue(session.id > 0 && session.token.isNotEmpty())
        assertEquals(listOf("1", "2"), session.servers.map { it.id })
        // Both callbacks complete the same future, so info holds whatever arrived. The type check
        // then tells a success apart from an error string.
        val info: Any = await { f -> ApiHelper.getInfo(session.token, { f.complete(it) }, { f.complete(it) }) }
        assertTrue(info is Info)
    }

    @Test
    fun failuresReachOnError() {
        // a non-200 answer: its body
        assertEquals("نشست نامعتبر است، دوباره وارد شوید", await { f -> ApiHelper.getInfo("unknown", { f.complete(it) }, { f.complete(it) }) })
        // no server: the fixed message, nothing sent
        assertEquals("خطا در اتصال به سرور", await<String> { f -> RequestToBestServerHandler<Info>({}, { f.complete(it) }, GetInfoRequest("t"), 1000, typeOf<Info>())(null) })
    }

    @Test
    fun signinNeedsThePasswordAndThenReloadsInfo() {
        val token = newSession().token
        // On success the result is a Session; on failure it is a String. The cast below fails the
        // test if the error callback fired.
        val up: Any = await { f -> ApiHelper.signup("sara", "pw", token, { f.complete(it) }, { f.complete(it) }) }
        assertEquals("sara", (up as Session).username)
        assertEquals("این نام کاربری قبلا ثبت شده است", await { f -> ApiHelper.signup("sara", "x", token, { f.complete(it) }, { f.complete(it) }) })
        // Cleared first. The assertFalse after the failed signin then shows that a failure leaves
        // it unset, and the final wait shows that the successful signin set it.
        settings.reloadInfo = false
        assertEquals("نام کاربری یا رمز عبور اشتباه است", await { f -> ApiHelper.signin("sara", "x", token, { f.complete(it) }, { f.complete(it) }) })
        assertFalse(settings.reloadInfo)
        // Signs in from a second, fresh session. Matching user_id then shows that the account, not
        // the session, carries the id.
        val other = newSession().token
        val signedIn: Any = await { f -> ApiHelper.signin("sara", "pw", other, { f.complete(it) }, { f.complete(it) }) }
        assertEquals(up.user_id, (signedIn as Session).user_id)
        waitUntil { settings.reloadInfo }
    }

    @Test
    fun warpAccountIsStoredAndUsedByWarpServers() {
        // Storage happens after this call returns, which is why the test waits for "warpAccount"
        // to move off its "{}" default.
        ApiHelper.createWarpAccount()
        waitUntil { settings.getString("warpAccount", "{}") != "{}" }
        val stored = ApiHelper.json.decodeFromString(WarpAccount.serializer(), settings.getString("warpAccount", "{}"))
        // Decodes the stored public key from Base64 and expects exactly 32 bytes.
        assertEquals(32, Base64.getDecoder().decode(stored.PublicKey).size)
        assertNotEquals(stored.PublicKey, stored.PrivateKey)
        val server = Server("w", UseWarp = true)
        // A Server with UseWarp set serialises with the stored private key inside. Encoding it
        // therefore reads the account from settings.
        assertTrue(ApiHelper.json.encodeToString(Server.serializer(), server).contains(stored.PrivateKey))
    }
}
