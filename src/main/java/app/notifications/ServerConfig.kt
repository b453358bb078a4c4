/*
 * Picks the websocket address. The property is read on every call, so changing it later takes
 * effect.
 */
package app.notifications

object ServerConfig {
    /**
     * The notification server's websocket address: the system property server.url, else localhost.
     */
    fun serverUrl(): String = System.getProperty("server.url") ?: "ws://localhost:4000/socket/websocket"
}
