// Stand-in for the PelriVan remote config SDK's client. Only manual polling exists: forceRefresh
// fetches the config JSON from Options.baseUrl (the "pelrivan.baseUrl" system property, by default
// the replacement config source on loopback, stubs/pelrivanserver) and the reads answer from the
// last fetched values.
package com.pelrivan

import com.pelrivan.fetch.FetchResponse
import com.pelrivan.fetch.RefreshResult
import com.pelrivan.log.LogLevel
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PollingMode internal constructor()

fun manualPoll(): PollingMode = PollingMode()

class PelriVanClient(private val sdkKey: String, block: Options.() -> Unit) {
    class Options {
        var pollingMode = manualPoll()
        var logLevel = LogLevel.WARNING
        var baseUrl: String = System.getProperty("pelrivan.baseUrl", "http://127.0.0.1:52381")
    }

    private val options = Options().apply(block)

    @Volatile
    private var entry = Entry.empty

    suspend fun forceRefresh(): RefreshResult {
        val response = withContext(Dispatchers.IO) { fetch() }
        if (response.isFetched) entry = response.entry
        if (response.isFailed) println("${options.logLevel}: config fetch failed: ${response.error}")
        return RefreshResult(!response.isFailed, response.error)
    }

    private fun fetch(): FetchResponse = try {
        val url = URL("${options.baseUrl}/configuration-files/$sdkKey/config.json")
        val connection = url.openConnection() as HttpURLConnection
        connection.setRequestProperty("If-None-Match", entry.eTag)
        when (val code = connection.responseCode) {
            200 -> {
                val body = Json.parseToJsonElement(connection.inputStream.bufferedReader().readText())
                val values = body.jsonObject.mapValues { (_, value) -> value(value.jsonPrimitive) }
                FetchResponse.success(Entry(values, connection.getHeaderField("ETag") ?: ""))
            }
            304 -> FetchResponse.notModified()
            else -> FetchResponse.failure("HTTP $code", code >= 500)
        }
    } catch (e: IOException) {
        FetchResponse.failure(e.toString(), true)
    }

    private fun value(p: JsonPrimitive): Any = if (p.isString) p.content else p.booleanOrNull ?: p.intOrNull ?: p.double

    /**
     * A value of another type than the default's answers the default.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(key: String, defaultValue: T): T {
        val value = entry.values[key]
        return if (value != null && value::class == defaultValue?.let { it::class }) value as T else defaultValue
    }

    fun getAllKeys(): Collection<String> = entry.values.keys

    fun getAnyValue(key: String, defaultValue: Any?, user: Any?): Any? = entry.values[key] ?: defaultValue
}
