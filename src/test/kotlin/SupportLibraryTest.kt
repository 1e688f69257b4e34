/*
 * Plain JUnit tests, with no Android harness, of the app.support helpers: zipping, CPU usage from
 * two /proc/stat lines, and network logging added to OkHttp, Ktor and Picasso clients. Logging is
 * checked through the message texts that logged() collects, with requests sent to a loopback HTTP
 * server that the test starts and stops itself.
 */
import app.support.CpuUsageCalculator
import app.support.NetworkLoggingInstaller
import app.support.ZipUtils
import com.bugsee.library.c_2
import com.squareup.picasso.OkHttp3Downloader
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.ZipFile

class SupportLibraryTest {
    private fun logged() = c_2.v().r().events.map { it.message }

    @Test
    fun zipFilesWritesEntriesThatUnzipToTheInputsSkippingEmptyPaths() {
        val dir = Files.createTempDirectory("zip").toFile()
        val a = File(dir, "a.txt").apply { writeText("first") }
        val b = File(dir, "b.log").apply { writeText("second") }
        val zip = File(dir, "out.zip")
        // The empty path is expected to be skipped, and the second argument becomes a folder
        // prefix, so b.log is stored as "logs/b.log" while a.txt keeps its bare name.
        ZipUtils.zipFiles(arrayOf(ZipUtils.ZipEntrySpec(a.path), ZipUtils.ZipEntrySpec(""), ZipUtils.ZipEntrySpec(b.path, "logs")), zip.path)
        ZipFile(zip).use { z ->
            assertEquals(listOf("a.txt", "logs/b.log"), z.entries().toList().map { it.name })
            assertEquals(listOf("first", "second"), z.entries().toList().map { z.getInputStream(it).reader().readText() })
        }
        // 6 is the byte length of "second".
        assertTrue(logged().any { it.contains("Got 6 bytes from ${b.path}") })
    }

    @Test
    fun cpuUsageFromTwoProcStatSamples() {
        val earlier = "cpu  100 0 100 1000 0 0 0 0 0 0"
        val later = "cpu  250 0 250 1700 0 0 0 0 0 0"
        val calculator = CpuUsageCalculator()
        // busy +300 of +1000 ticks
        assertEquals(30f, calculator.calculateCpuUsage(earlier, later), 0.001f)
        // Swapping the samples makes every delta negative, and -1 is the result expected then.
        assertEquals(-1f, calculator.calculateCpuUsage(later, earlier), 0f)
    }

    @Test
    fun okHttpAndKtorRequestsToALoopbackServerAreLogged() {
        // Port 0 lets the system pick a free port, which is read back to build the URL below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { body -> body.write("ok".toByteArray()) } }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            val builder = NetworkLoggingInstaller.addLoggingInterceptor(NetworkLoggingInstaller.addLoggingInterceptor(OkHttpClient.Builder()))
            // Adding the interceptor twice must still leave only one.
            assertEquals(1, builder.interceptors().size)
            builder.build().newCall(Request.Builder().url("$url/okhttp").build()).execute().close()
            assertTrue(logged().contains("NetworkLogging: --> GET $url/okhttp"))
            // Only the prefix is matched here, since more text may follow the URL on this line.
            assertTrue(logged().any { it.startsWith("NetworkLogging: <-- 200 $url/okhttp") })

            HttpClient(CIO).use { client ->
                NetworkLoggingInstaller.installKtorLogging(client)
                assertEquals("ok", runBlocking { client.get("$url/ktor").bodyAsText() })
            }
            assertTrue(logged().contains("NetworkLogging: --> GET $url/ktor"))
            assertTrue(logged().contains("NetworkLogging: <-- 200 $url/ktor"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun picassoLoggingOnlyForAnOkHttpClient() {
        val downloader = OkHttp3Downloader(OkHttpClient())
        assertTrue(NetworkLoggingInstaller.addPicassoLogging(downloader))
        // The downloader's private client field is read by reflection to check that the
        // interceptor landed on the client it wraps.
        val client = OkHttp3Downloader::class.java.getDeclaredField("client").apply { isAccessible = true }.get(downloader)
        assertEquals(1, (client as OkHttpClient).interceptors.size)
        // A downloader built on a bare Call.Factory has no OkHttpClient to change, so false is
        // expected.
        assertFalse(NetworkLoggingInstaller.addPicassoLogging(OkHttp3Downloader(Call.Factory { OkHttpClient().newCall(it) })))
    }
}
