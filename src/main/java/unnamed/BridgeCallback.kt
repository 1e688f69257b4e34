/*
 * Receives connection-state changes and traffic counters reported through the bridge.
 */
package unnamed

interface BridgeCallback {
    fun onStateChange(state: ConnectionState)
    fun statistic(up: Int, down: Int, totalUp: Int, totalDown: Int)
}
