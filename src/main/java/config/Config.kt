/*
 * Holds the app's persisted configuration as properties over a key-value settings store: each
 * getter reads a key with a default and each setter writes it back. Lists and the session and info
 * objects are stored as JSON strings and decoded with the shared json instance. Servers,
 * signatures, session and info are decoded once into a backing field, while bridges, middles and
 * exits are decoded on every read. Composable helpers expose settings as cached MutableState
 * objects, and two entry points overwrite stored keys with remote values when the remote version
 * is higher.
 */
package config

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow

import api.ApiHelper.json
import api.requests.models.Info
import api.requests.models.Session

import com.pelrivan.PelriVanClient
import com.pelrivan.log.LogLevel
import com.pelrivan.manualPoll

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

import utils.ResourceReader

object Config {

    /**
     * Stored as the enum ordinal, so 0 means System; reordering Theme changes what saved values
     * mean, and a stored number outside 0..2 makes this initializer throw.
     */
    var theme: Theme = Theme.values()[settings.getInt("theme", 0)]
        set(value) {
            if (field == value) return
            field = value
            settings["theme"] = value.ordinal
        }

    /**
     * Shared by getBooleanState and getStringState and keyed only by setting name, so one name
     * must always be requested with the same value type or the unchecked cast returns a state of
     * the wrong type.
     */
    private val stateCache = HashMap<String, Any>()

    var servers: List<Server>
        get() {
            // The first read decodes the stored JSON, falling back to the bundled servers.json
            // text, and caches the result in _servers; later reads skip settings. A stored literal
            // null decodes to null and then fails the !! below.
            return _servers ?: run {
                val default = ResourceReader.readTextResource("servers.json")
                _servers = json.decodeFromString(ListSerializer(Server.serializer()).nullable, settings.getString("servers", default))
                _servers!!
            }
        }
        set(value) {
            // Comparing against the cache skips re-encoding an unchanged list; _servers is
            // assigned before the write, so the getter sees the new list at once.
            if (value == _servers) return
            _servers = value
            settings["servers"] = json.encodeToString(ListSerializer(Server.serializer()), value)
        }
    private var _servers: List<Server>? = null


    var signatures: List<String>
        get() {
            // Same decode-once-and-cache path as servers, with signatures.json as the fallback.
            return _signatures ?: run {
                val default = ResourceReader.readTextResource("signatures.json")
                _signatures = json.decodeFromString(ListSerializer(String.serializer()).nullable, settings.getString("signatures", default))
                _signatures!!
            }
        }
        set(value) {
            if (value == _signatures) return
            _signatures = value
            settings["signatures"] = json.encodeToString(ListSerializer(String.serializer()), value)
        }
    private var _signatures: List<String>? = null


    val bridges: List<String>
        get() {
            // There is no cache here, so every access reads and decodes the stored string again;
            // middles and exits behave the same way.
            val default = { ResourceReader.readTextResource("bridges.json") }
            val bridges = settings.getString("bridges", default)
            return json.decodeFromString(ListSerializer(String.serializer()), bridges)
        }


    val middles: List<String>
        get() {
            val default = { ResourceReader.readTextResource("middles.json") }
            val middles = settings.getString("middles", default)
            return json.decodeFromString(ListSerializer(String.serializer()), middles)
        }

    val referralText: String
        get() {
            // Fixed fallback text returned while no referralText key is stored.
            val default = { "اپلیکیشن را به دوستان خود معرفی کنید و با هر معرفی هم شما هم دوست شما بسته سه گیگ هدیه بگیرید." }
            return settings.getString("referralText", default)
        }

    val exits: List<String>
        get() {
            val default = { ResourceReader.readTextResource("exits.json") }
            val exits = settings.getString("exits", default)
            return json.decodeFromString(ListSerializer(String.serializer()), exits)
        }


    var selectedServerId: String
        get() {
            return settings.getString("selectedServerId", "-1")
        }
        set(value) {
            settings["selectedServerId"] = value
        }

    var fastestServer: Boolean
        get() {
            return settings.getBoolean("fastestServer", true)
        }
        set(value) {
            settings["fastestServer"] = value
        }
    var freeServer: Boolean
        get() {
            return settings.getBoolean("freeServer", false)
        }
        set(value) {
            settings["freeServer"] = value
        }

    /**
     * Reading resolves the stored id against servers. For example, id "-1" with servers [a, b]
     * yields a, so servers must be non-empty for this fallback. Writing stores only the id.
     */
    var selectedServer: Server
        get() = servers.firstOrNull { it.id == selectedServerId } ?: servers[0]
        set(value) {
            selectedServerId = value.id
        }


    private var _session: Session? = null
    var session: Session
        get() {
            return _session ?: run {
                _session = with(settings.getString("session", "")) {
                    // An absent key reads as an empty string and yields Session(0) without
                    // touching JSON; any other value must be JSON for a Session or null, and null
                    // then fails the !! below.
                    if (this == "") Session(0)
                    else json.decodeFromString(Session.serializer().nullable, this)
                }
                _session!!
            }
        }
        set(value) {
            if (value == _session) return
            _session = value
            settings["session"] = json.encodeToString(Session.serializer().nullable, _session)
        }

    private var _info: Info? = null
    var info: Info
        get() {
            return _info ?: run {
                _info = with(settings.getString("info", "")) {
                    // Mirrors session: an empty stored string yields a default Info().
                    if (this == "") Info()
                    else json.decodeFromString(Info.serializer().nullable, this)
                }
                _info!!
            }
        }
        set(value) {
            if (value == _info) return
            _info = value
            settings["info"] = json.encodeToString(Info.serializer().nullable, _info)
        }


    var blockAds: Boolean
        get() = settings.getBoolean("blockAds", true)
        set(value) {
            settings["blockAds"] = value
        }

    var blockIrAds: Boolean
        get() = settings.getBoolean("blockIrAds", false)
        set(value) {
            settings["blockIrAds"] = value
        }

    // Returns a cached state backed by settings; every change is persisted.
    @Composable
    fun getBooleanState(name: String, def: Boolean): MutableState<Boolean> {
        // Only the first call for a name creates the state and its persisting collector, which runs
        // in a scope of its own on the main thread, so it outlives that caller's composition; later
        // calls return the cached state.
        return stateCache[name] as MutableState<Boolean>? ?: run {
            val state = remember { mutableStateOf(settings.getBoolean(name, def)) }
            snapshotFlow { state.value }.onEach { settings[name] = it }.launchIn(MainScope())
            stateCache[name] = state
            state
        }
    }

    @Composable
    fun getStringState(name: String, def: String): MutableState<String> {
        // Follows the same cache-then-create path as getBooleanState and shares stateCache with
        // it.
        return stateCache[name] as MutableState<String>? ?: run {
            val state = remember { mutableStateOf(settings.getString(name, def)) }
            snapshotFlow { state.value }.onEach { settings[name] = it }.launchIn(MainScope())
            stateCache[name] = state
            state
        }
    }

    fun saveRemoteConfig(config: HashMap<String, String>) {
        // config must contain a numeric version, or the !! or toInt throws. Example: with stored
        // version 3 and config version "4", every entry is written, the version key included, so
        // replaying the same map afterwards stops here because 4 <= 4.
        if (config["version"]!!.toInt() <= settings.getInt("version", localSettingVersion)) return
        for ((key, value) in config) {
            settings[key] = value
        }
    }

    fun loadPelriVan() {
        val client = PelriVanClient("YOUR_PELRIVAN_SDK_KEY") {
            pollingMode = manualPoll()
            logLevel = LogLevel.WARNING
        }
        // Runs on GlobalScope, so the fetch is not tied to a caller's lifecycle, and loadPelriVan
        // returns before any values are applied.
        GlobalScope.launch {
            client.forceRefresh()
            // Remote values are applied only when their version is newer than the stored one.
            val newVersion: Int = client.getValue("version", 0)
            if (newVersion <= settings.getInt("version", localSettingVersion)) return@launch
            // Every key, version included, is written in its toString form, so the stored version
            // then blocks reapplying the same remote set.
            client.getAllKeys().forEach { key ->
                val value = client.getAnyValue(key, "", null)
                settings[key] = value.toString()
            }
        }
    }


    /**
     * Declaration order fixes the ordinals that theme persists.
     */
    enum class Theme {
        System,
        Dark,
        Light
    }

}
