/*
 * Four connection states, including the in-between states of connecting and disconnecting.
 */
package unnamed

enum class ConnectionState {
    Connected,
    Connecting,
    Disconnecting,
    Disconnected
}
