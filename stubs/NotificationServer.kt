/*
 * Stand-in for the notification server that PhoenixSocketService talks to (a Phoenix channels
 * server), on mockwebserver3's websocket upgrade, bound to 127.0.0.1. It replies to every message
 * with a phx_reply, answers sync with the notifications held for the user and not yet acknowledged,
 * pushes notifications to every connected socket, and records what it got and what was acknowledged.
 */
package stubs

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

class NotificationServer : Closeable {
    private val server = MockWebServer()
    private val sockets = CopyOnWriteArraySet<WebSocket>()
    private val held = mutableMapOf<Int, MutableList<JSONObject>>()

    /** Every message that the server got, in order. */
    val received = CopyOnWriteArrayList<JSONObject>()

    /** (user id, notification id) of each acknowledgement, in order. */
    val acknowledged = CopyOnWriteArrayList<Pair<Int, Int>>()

    private val listener =
        object : WebSocketListener() {
            override fun onOpen(
                webSocket: WebSocket,
                response: Response,
            ) {
                sockets += webSocket
            }

            override fun onMessage(
                webSocket: WebSocket,
                text: String,
            ) {
                val message = JSONObject(text)
                received += message
                val payload = message.optJSONObject("payload") ?: JSONObject()
                val response = JSONObject()
                when (message.optString("event")) {
                    "sync" -> response.put("event_type", "sync").put("notification", JSONArray(heldFor(payload.optInt("user_id"))))
                    "received_notification" -> acknowledge(payload.optInt("user_id"), payload.optInt("notification_id"))
                }
                val reply =
                    JSONObject()
                        .put("topic", message.optString("topic"))
                        .put("event", "phx_reply")
                        .put("ref", message.opt("ref"))
                        .put("payload", JSONObject().put("status", "ok").put("response", response))
                webSocket.send(reply.toString())
            }

            override fun onClosing(
                webSocket: WebSocket,
                code: Int,
                reason: String,
            ) {
                sockets -= webSocket
                webSocket.close(code, null)
            }

            override fun onFailure(
                webSocket: WebSocket,
                t: Throwable,
                response: Response?,
            ) {
                sockets -= webSocket
            }
        }

    /** Starts listening on 127.0.0.1 (a free port when [port] is 0); returns the websocket address. */
    fun start(port: Int = 0): String {
        server.dispatcher =
            object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse.Builder().webSocketUpgrade(listener).build()
            }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "ws://127.0.0.1:${server.port}/socket/websocket"
    }

    /** Holds [notification] for each of [userIds] until that user acknowledges it. */
    @Synchronized
    fun hold(
        notification: JSONObject,
        userIds: List<Int>,
    ) {
        userIds.forEach { held.getOrPut(it) { mutableListOf() } += notification }
    }

    /** Holds [notification] for [userIds] and pushes it to every connected socket. */
    fun send(
        notification: JSONObject,
        userIds: List<Int>,
    ) {
        hold(notification, userIds)
        val payload =
            JSONObject()
                .put("user_notification_ids", JSONArray(userIds.map { JSONObject().put("id", it) }))
                .put("notification", notification.toString())
        val event = JSONObject().put("topic", "notification").put("event", "notification").put("payload", payload)
        sockets.forEach { it.send(event.toString()) }
    }

    /** Closes every connected socket with a close frame. */
    fun closeSockets() {
        sockets.forEach {
            sockets -= it
            it.close(1000, null)
        }
    }

    @Synchronized
    private fun heldFor(userId: Int) = held[userId].orEmpty().toList()

    @Synchronized
    private fun acknowledge(
        userId: Int,
        notificationId: Int,
    ) {
        held[userId]?.removeAll { it.optInt("id") == notificationId }
        acknowledged += userId to notificationId
    }

    override fun close() = server.close()
}
