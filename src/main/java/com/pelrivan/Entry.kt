package com.pelrivan

/**
 * One fetched config: its values by key and the ETag the config source sent with them.
 */
class Entry(val values: Map<String, Any>, val eTag: String) {
    companion object {
        val empty = Entry(emptyMap(), "")
    }
}
