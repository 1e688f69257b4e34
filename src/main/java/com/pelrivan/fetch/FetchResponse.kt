/*
 * Represents a fetch outcome as a status plus optional payload: an entry on success, or an error
 * message and a transient flag on failure; the companion factories build each case.
 */
package com.pelrivan.fetch

import com.pelrivan.Entry

class FetchResponse(
        status: FetchStatus,
        val entry: Entry = Entry.empty,
        val error: String? = null,
        val isTransientError: Boolean = false
) {
    /**
     * The status is not kept as a property; only these flags, derived from it at construction,
     * remain.
     */
    val isFetched: Boolean = status == FetchStatus.FETCHED
    val isNotModified: Boolean = status == FetchStatus.NOT_MODIFIED
    val isFailed: Boolean = status == FetchStatus.FAILED

    companion object {
        fun success(entry: Entry): FetchResponse {
            return FetchResponse(FetchStatus.FETCHED, entry = entry)
        }

        fun notModified(): FetchResponse {
            return FetchResponse(FetchStatus.NOT_MODIFIED)
        }

        fun failure(error: String, isTransient: Boolean): FetchResponse {
            return FetchResponse(FetchStatus.FAILED, error = error, isTransientError = isTransient)
        }
    }
}
