/*
 * The states a socket connection reports: opened, closed or failed.
 */
package protocol.socket

enum class SocketStatus {
    OPENED,
    CLOSED,
    ON_ERROR,
}
