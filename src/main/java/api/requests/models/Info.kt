/*
 * Serializable model holding three Long counters, all defaulting to zero.
 */
package api.requests.models

import kotlinx.serialization.Serializable

@Serializable
class Info {
    var RemainingTraffic = 0L
    var RemainingSeconds = 0L
    var Wallet = 0L
}
