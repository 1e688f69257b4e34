/*
 * Callbacks that TunnelController invokes from its socket reader coroutines.
 */
package tunnel

interface TunnelEventListener {
    fun onStartedListener()
    fun ready()
    fun statistic(up: Int, down: Int, totalUp: Int, totalDown: Int)
}
