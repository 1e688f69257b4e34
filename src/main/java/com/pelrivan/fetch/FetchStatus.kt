/*
 * Result of a fetch: new data, unchanged data, or failure.
 */
package com.pelrivan.fetch

enum class FetchStatus {
    FETCHED,
    NOT_MODIFIED,
    FAILED
}
