/*
 * Serializable holder for a JSON "exchanges" array of Exchange items.
 */
package api.requests.models

import java.util.ArrayList

import kotlinx.serialization.Serializable

@Serializable
data class ExchangesResponse(val exchanges: ArrayList<Exchange>)
