// Stand-in for the VPN provider's sign-in and billing backend: a plain HTTP server on 127.0.0.1 (path /api)
// that takes the app's {"Command", "Content"} requests (carried by the tunnel core) and answers them from the
// sessions, accounts, purchases and exchanges it keeps in memory. Purchases answer unpaid unless `paid` is set,
// which only tests do.
package backend

import api.ApiHelper
import api.requests.models.Package
import api.requests.models.PackagesResponse
import api.requests.models.Request
import api.requests.models.Session
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import utils.ResourceReader

class BackendServer(val port: Int) {

    /** Whether purchases are paid; only tests set it. */
    @Volatile
    var paid = false

    /** The values js_RemoteConfig answers with. */
    val remoteConfig: MutableMap<String, String> = java.util.Collections.synchronizedMap(linkedMapOf("version" to "1"))

    private val json = ApiHelper.json
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    private val packages = json.decodeFromString(ListSerializer(Package.serializer()), ResourceReader.readTextResource("packages.json"))
    private val servers = json.parseToJsonElement(ResourceReader.readTextResource("servers.json")).jsonArray

    // token -> session, in the order they were made
    private val sessions = LinkedHashMap<String, Session>()
    private val accounts = LinkedHashMap<Int, Account>()
    private var nextSessionId = 1
    private var nextUserId = 1000
    private var nextPurchaseId = 1
    private var nextExchangeId = 1

    // coin -> its Persian name and its price in toman
    private val coins = mapOf(
        "IRT" to ("تومان" to 1),
        "USDT" to ("تتر" to 60_000),
        "LTC" to ("لایت کوین" to 6_000_000),
        "BTC" to ("بیت کوین" to 2_000_000_000)
    )

    fun start() {
        executor = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/api") { exchange ->
                val (code, body) = try {
                    handle(exchange.requestBody.readBytes().decodeToString())
                } catch (e: Exception) {
                    400 to "درخواست نامعتبر است"
                }
                val bytes = body.toByteArray()
                exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
                exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            setExecutor(executor)
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    @Synchronized
    private fun handle(body: String): Pair<Int, String> {
        val request = json.decodeFromString(Request.serializer(), body)
        // Content is the request's own JSON, except for ping (epoch ms) and js_Packages (none).
        if (request.Command == "ping") return 200 to request.Content
        val content = if (request.Content.isEmpty()) JsonObject(mapOf()) else json.parseToJsonElement(request.Content).jsonObject
        val text = { key: String -> content[key]?.jsonPrimitive?.content ?: "" }

        when (request.Command) {
            "js_NewSession" -> {
                val account = Account(nextUserId++).also { accounts[it.id] = it }
                val session = Session(nextSessionId++, text("Fingerprint"), text("OS")).apply {
                    user_id = account.id
                    token = UUID.randomUUID().toString().replace("-", "")
                }
                sessions[session.token] = session
                return 200 to sessionJson(session, "خوش آمدید", servers)
            }
            "js_Packages" -> return 200 to json.encodeToString(PackagesResponse.serializer(), PackagesResponse(ArrayList(packages)))
        }

        // Everything else belongs to a session: Token (or token for sign in / sign up).
        val session = sessions[text("Token").ifEmpty { text("token") }] ?: return 401 to "نشست نامعتبر است، دوباره وارد شوید"
        val account = accounts[session.user_id]!!

        return when (request.Command) {
            "info" -> 200 to JsonObject(
                mapOf(
                    "RemainingTraffic" to JsonPrimitive(account.info.RemainingTraffic),
                    "RemainingSeconds" to JsonPrimitive(account.info.RemainingSeconds),
                    "Wallet" to JsonPrimitive(account.info.Wallet)
                )
            ).toString()
            "js_Signup" -> {
                val username = text("username")
                when {
                    username.isBlank() || text("password").isEmpty() -> 400 to "نام کاربری و رمز عبور را وارد کنید"
                    accounts.values.any { it.username == username } -> 409 to "این نام کاربری قبلا ثبت شده است"
                    else -> {
                        // An account that already has a username keeps it; the session moves to a new account.
                        val target = if (account.username.isEmpty()) account else Account(nextUserId++).also { accounts[it.id] = it }
                        target.username = username
                        target.password = text("password")
                        signIn(session, target)
                    }
                }
            }
            "js_Signin" -> {
                val target = accounts.values.firstOrNull { it.username.isNotEmpty() && it.username == text("username") }
                if (target == null || target.password != text("password")) 403 to "نام کاربری یا رمز عبور اشتباه است"
                else signIn(session, target)
            }
            "js_BuyPackage", "js_BuyPackageAffiliate" -> {
                val pack = packages.firstOrNull { it.id == content["PackageId"]?.jsonPrimitive?.intOrNull }
                val target = if (request.Command == "js_BuyPackage") account else findUser(text("UserId"))
                when {
                    pack == null -> 404 to "بسته یافت نشد"
                    target == null -> 404 to "کاربری یافت نشد"
                    !paid -> 402 to "not enough in the wallet"
                    else -> {
                        target.history += boughtPackage(pack)
                        target.info.RemainingTraffic += pack.bytes
                        target.info.RemainingSeconds += pack.seconds
                        200 to "بسته با موفقیت خریداری شد"
                    }
                }
            }
            "js_PackagesHistory" -> 200 to JsonObject(mapOf("Packages" to JsonArray(account.history))).toString()
            "js_Referral" -> {
                val friend = findUser(text("UserId"))
                when {
                    account.referred -> 409 to "کد معرف قبلا ثبت شده است"
                    friend == null -> 404 to "کاربری یافت نشد"
                    else -> {
                        account.referred = true
                        // The referral gift: 3 GB for both.
                        setOf(account, friend).forEach { it.info.RemainingTraffic += 3L shl 30 }
                        200 to "کد معرف ثبت شد"
                    }
                }
            }
            "js_Exchanges" -> 200 to JsonObject(mapOf("exchanges" to JsonArray(account.exchanges.map { it.toJson() }))).toString()
            "js_NewExchange" -> {
                val amount = text("Amount").toDoubleOrNull()?.takeIf { it > 0 }
                val coin = coins[text("Coin")]
                when {
                    amount == null -> 400 to "مبلغ وارد شده معتبر نیست"
                    coin == null -> 400 to "این ارز پشتیبانی نمی شود"
                    else -> {
                        val id = nextExchangeId++
                        val exchange = PendingExchange(id, account.id, amount.toInt(), text("Coin"), coin.first, coin.second, "http://127.0.0.1:$port/pay/$id")
                        account.exchanges += exchange
                        200 to exchange.toJson().toString()
                    }
                }
            }
            "js_Exchange", "js_CancelExchange" -> {
                val exchange = account.exchanges.firstOrNull { it.id == content["Exchange"]?.jsonPrimitive?.intOrNull }
                    ?: return 404 to "تراکنش یافت نشد"
                if (request.Command == "js_CancelExchange") exchange.cancelled = true
                200 to exchange.toJson().toString()
            }
            "js_SearchSession" -> {
                val user = findUser(text("Id")) ?: return 404 to "کاربری با این مشخصات یافت نشد"
                val last = sessions.values.lastOrNull { it.user_id == user.id }
                val found = Session(last?.id ?: 0, last?.fingerprint ?: "", last?.os ?: "").apply {
                    user_id = user.id
                    username = user.username
                }
                200 to sessionJson(found)
            }
            "js_RemoteConfig" -> 200 to JsonObject(synchronized(remoteConfig) { remoteConfig.mapValues { JsonPrimitive(it.value) } }).toString()
            else -> 404 to "دستور ناشناخته: ${request.Command}"
        }
    }

    private fun signIn(session: Session, account: Account): Pair<Int, String> {
        session.user_id = account.id
        session.username = account.username
        return 200 to sessionJson(session)
    }

    /** A user by id or by username. */
    private fun findUser(idOrName: String): Account? =
        accounts.values.firstOrNull { it.id.toString() == idOrName || (it.username.isNotEmpty() && it.username == idOrName) }

    private fun sessionJson(session: Session, message: String = "", servers: JsonArray = JsonArray(listOf())): String {
        val fields = json.encodeToJsonElement(Session.serializer(), session).jsonObject
        return JsonObject(fields + mapOf("message" to JsonPrimitive(message), "servers" to servers)).toString()
    }

    private fun boughtPackage(pack: Package): JsonObject = JsonObject(
        mapOf(
            "id" to JsonPrimitive(nextPurchaseId++),
            "remaining_time" to JsonPrimitive(pack.seconds),
            "traffic" to JsonPrimitive(pack.bytes),
            "used" to JsonPrimitive(0),
            "expires_at" to JsonPrimitive(Instant.now().plusSeconds(pack.seconds).toString()),
            "package" to json.encodeToJsonElement(Package.serializer(), pack)
        )
    )
}
