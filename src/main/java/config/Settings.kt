package config

import unnamed.UiState

/**
 * The one settings instance; every value is kept through UiState.mmBridge.
 */
val settings = Settings()

/**
 * The version of the settings that ship with this build; a remote config applies only above it.
 */
const val localSettingVersion = 1

class Settings {

    var reloadInfo: Boolean
        get() = getBoolean("forceReload", false)
        set(value) {
            set("forceReload", value)
        }

    private val cache = HashMap<String, String>()

    fun getInt(key: String, def: Int): Int {
        // A stored non-numeric value throws NumberFormatException.
        return getString(key, "$def").toInt()
    }

    fun getBoolean(key: String, def: Boolean): Boolean {
        // Any value other than "true", ignoring case, reads as false.
        return getString(key, "$def").toBoolean()
    }

    operator fun set(key: String, value: Int) {
        cache[key] = value.toString()
        UiState.mmBridge.setConfig(key, value.toString())
    }

    operator fun set(key: String, value: Boolean) {
        cache[key] = value.toString()
        UiState.mmBridge.setConfig(key, value.toString())
    }

    operator fun set(key: String, value: String) {
        cache[key] = value
        UiState.mmBridge.setConfig(key, value)
    }

    fun getString(key: String, def: String): String {
        // The first read caches the bridge's answer; later reads skip the bridge until set()
        // replaces it.
        if (cache.containsKey(key)) return cache[key]!!
        cache[key] = UiState.mmBridge.getConfig(key, def)
        return cache[key]!!
    }

    /**
     * Forgets what was read, so values stored past this object (a config push) are read anew.
     */
    fun reload() = cache.clear()

    /**
     * def runs only on a cache miss.
     */
    fun getString(key: String, def: () -> String): String {
        if (cache.containsKey(key)) return cache[key]!!
        cache[key] = UiState.mmBridge.getConfig(key, def())
        return cache[key]!!
    }
}
