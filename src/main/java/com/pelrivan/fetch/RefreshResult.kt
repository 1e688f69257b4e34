/*
 * Pairs a refresh success flag with an optional error message.
 */
package com.pelrivan.fetch

data class RefreshResult(
        val isSuccess: Boolean,
        val error: String?
)
