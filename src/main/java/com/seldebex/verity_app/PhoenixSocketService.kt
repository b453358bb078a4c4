/*
 * Keeps a long-lived WebSocket to a notification server and turns its messages into system
 * notifications. onCreate posts a foreground notification and calls openSocket. PhoenixListener
 * then joins the "notification" channel, asks for a sync once a user id is stored, and hands every
 * text frame to handleIncoming. Sync replies and pushes addressed to the stored user both end in
 * showNotification, and pushes are also broadcast inside the app and acknowledged on the socket.
 * Failures and closes reschedule openSocket on the main looper, and the destroyed flag set in
 * onDestroy ends that loop.
 */
package com.seldebex.verity_app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import app.notifications.AppPreferences
import app.notifications.NotificationConfig
import app.notifications.NotificationMessages
import app.notifications.NotificationPayload
import app.notifications.ServerConfig
import app.notifications.UserNotificationId
import org.json.JSONException
import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class PhoenixSocketService : Service() {
    /**
     * Read on every reconnect, so all attempts go to the URL fetched when the service was
     * constructed.
     */
    private var serverUrl = ServerConfig.serverUrl()
    private val client: OkHttpClient =
        OkHttpClient
            .Builder()
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

    /**
     * Holds only the latest socket; onDestroy closes whichever one this points to.
     */
    private var socket: WebSocket? = null
    /**
     * Set once, in onDestroy; openSocket checks it so that delayed reconnects posted by onFailure
     * or onClosed do nothing after the service is gone.
     */
    private var destroyed = false

    private fun openSocket(url: String) {
        if (destroyed) return
        val request =
            Request
                .Builder()
                .url(url)
                .build()
        // Each connection gets a fresh listener bound to the "notification" topic, which onOpen
        // puts into its join and sync frames.
        val listener = PhoenixListener("notification")
        socket = client.newWebSocket(request, listener)
    }

    /**
     * Seeded from the clock, so a restarted service usually starts from a different number. For
     * example, at a time whose millis end in 482113 the seed is 482113 and the first id handed out
     * is 482114. The seed lies between 0 and 999,999 before incrementing.
     */
    private val notificationIds = AtomicInteger((System.currentTimeMillis() % 1_000_000).toInt())

    private fun nextNotificationId(): Int = notificationIds.incrementAndGet()

    @Throws(JSONException::class)
    private fun parseUserNotifications(payload: JSONObject): List<UserNotificationId> {
        // getJSONArray throws JSONException when the key is missing or is not an array, so a push
        // without recipients never yields a list; handleIncoming catches that.
        val userNotificationIdsArray = payload.getJSONArray("user_notification_ids")

        val listIds = mutableListOf<UserNotificationId>()
        for (i in 0 until userNotificationIdsArray.length()) {
            val item = userNotificationIdsArray.getJSONObject(i)
            // Each element must be an object; reading its fields is left to
            // UserNotificationId.fromJson.
            listIds.add(UserNotificationId.fromJson(item))
        }
        return listIds
    }

    @Throws(JSONException::class)
    private fun handleIncoming(
        webSocket: WebSocket,
        text: String,
    ) {
        val userId = AppPreferences.userId(applicationContext)
        // Without a stored user id (-1), every incoming frame is dropped before any parsing.
        if (userId == -1) return

        // These two parses sit outside the try below, so a frame that is not JSON or has no
        // payload object throws JSONException out of this method, as @Throws declares.
        val json = JSONObject(text)
        val payload: JSONObject = json.getJSONObject("payload")

        try {
            // Frames whose payload has a response object take the sync branch; everything else is
            // treated as a push.
            if (payload.has("response")) {
                // concentrate on handling sync event, ignoring others
                val response = payload.getJSONObject("response")
                // Only event_type "sync" is acted on, so other responses, including ones without
                // event_type, fall through silently.
                if (response.has("event_type") && response.getString("event_type") == "sync") {
                    val notifications = response.getJSONArray("notification")
                    // Sync results are only shown: unlike pushes, they are neither broadcast nor
                    // acknowledged, and no recipient check is made.
                    for (i in 0 until notifications.length()) {
                        showNotification(NotificationPayload.fromJson(notifications.getJSONObject(i)))
                    }
                }
            } else {
                val userNotificationIds = parseUserNotifications(payload)
                // A push is shown only when the stored user id is among its recipients; pushes for
                // other users are ignored.
                val recipient = userNotificationIds.find { it.id == userId }
                if (recipient != null) {
                    // The notification field holds a JSON-encoded string rather than an object, so
                    // it is parsed a second time.
                    val notificationPayload = payload.getString("notification")
                    val notification = NotificationPayload.fromJson(JSONObject(notificationPayload))
                    // The whole raw frame, not just the notification, is broadcast, and this
                    // happens before the notification is shown.
                    broadcastNotificationData(text)
                    showNotification(notification)
                    // The acknowledgement is sent only when the notification carries an id; both
                    // ids go out as JSON strings.
                    notification.id?.let { id ->
                        // acknowledge
                        webSocket.send(
                            """
                            {
                                "topic": "notification",
                                "event": "received_notification",
                                "payload": {
                                    "user_id": "$userId",
                                    "notification_id": "$id"
                                },
                                "ref": "1"
                            }
                        """,
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure inside the try, such as a missing recipient list or notification field,
            // is logged, and the frame is dropped without acknowledgement.
            Log.d("Error", e.toString())
        }
    }

    inner class PhoenixListener(
        private val channel: String,
    ) : WebSocketListener() {
        override fun onOpen(
            webSocket: WebSocket,
            response: Response,
        ) {
            // The join is sent on every open, before the user check below, and carries only the
            // device id.
            val deviceId = AppPreferences.deviceId(applicationContext)
            // Join channel
            webSocket.send(
                """
                {
                    "topic": "$channel",
                    "event": "phx_join",
                    "payload": {
                        "device_id": "$deviceId"
                    },
                    "ref": "1"
                }
            """,
            )
            val userId = AppPreferences.userId(applicationContext)
            // With no stored user, the socket stays joined but requests no sync; handleIncoming
            // also drops every frame until a user id is saved.
            if (userId == -1) return

            // Request sync
            webSocket.send(
                """
                    {
                        "topic": "$channel",
                        "event": "sync",
                        "payload": {
                         "user_id": "$userId"
                        },
                       "ref": "2"
                    }
                """,
            )
        }

        override fun onMessage(
            webSocket: WebSocket,
            text: String,
        ) = handleIncoming(webSocket, text)

        override fun onMessage(
            webSocket: WebSocket,
            bytes: ByteString,
        ) {
            // Binary frames are only logged as hex and never reach handleIncoming.
            Log.d("PhoenixSocketService", "Received message: ${bytes.hex()}")
        }

        override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?,
        ) {
            // Every failure schedules one new connection attempt 5 seconds later; openSocket
            // returns early if the service has been destroyed by then.
            Handler(Looper.getMainLooper()).postDelayed({ openSocket(serverUrl) }, 5000) // Reconnect after 5s
        }

        override fun onClosing(
            webSocket: WebSocket,
            code: Int,
            reason: String,
        ) {
            // Echoes the peer's close code to complete the closing handshake, which leads on to
            // onClosed.
            webSocket.close(code, null)
        }

        override fun onClosed(
            webSocket: WebSocket,
            code: Int,
            reason: String,
        ) {
            Log.d("Closed", "closed")
            // Reconnects after any close, including the one started by onDestroy; that case is
            // stopped only by the destroyed check in openSocket.
            Handler(Looper.getMainLooper()).postDelayed({ openSocket(serverUrl) }, 5000) // Reconnect after 5s
        }
    }

    private fun broadcastNotificationData(data: String) {
        val intent =
            Intent(NotificationConfig.action()).apply {
                // Restricting the broadcast to this package means only this app receives it; the
                // extra carries the full JSON frame text.
                setPackage(packageName)
                putExtra("notificationData", data)
            }
        sendBroadcast(intent)
    }

    private fun showNotification(notification: NotificationPayload) {
        // message may be null; the ?. accesses below then pass null along instead of throwing.
        val message = NotificationMessages.createMessage(notification)
        val intent =
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("sample://sample.example/${message?.deepLink}")
            }

        // PendingIntents are matched by intent equality, which includes the data URI. Request code
        // 0 is therefore shared only by notifications with the same deep link, and
        // FLAG_UPDATE_CURRENT refreshes that shared one.
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val notificationManager = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val builder =
            NotificationCompat
                .Builder(this.applicationContext, NotificationConfig.channelId())
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Sample App")
                .setContentText(message?.message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true) // Removes notification when tapped
                .setContentIntent(pendingIntent)
        // Show notification with unique ID (counting up from the start timestamp)
        notificationManager.notify(nextNotificationId(), builder.build())
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The foreground notification is posted before the first connection attempt.
        startForegroundNotification()
        openSocket(serverUrl)
    }

    override fun onDestroy() {
        // Set before closing so that the reconnect onClosed schedules finds the flag already true.
        destroyed = true
        // 1000 is the WebSocket normal-closure code.
        socket?.close(1000, null)
        super.onDestroy()
    }

    private fun startForegroundNotification() {
        // Notification channels exist only from API 26 (O); on older versions the builder's
        // channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelIdName = "Verity"
            val channelDescription = "Sample System"
            val importance = NotificationManager.IMPORTANCE_LOW

            val notificationManager = getSystemService(NotificationManager::class.java)
            val existingChannel = notificationManager.getNotificationChannel(channelIdName)

            // The channel is created only when missing, so settings already applied to an existing
            // channel are left alone.
            if (existingChannel == null) {
                val channel =
                    NotificationChannel(channelIdName, channelDescription, importance).apply {
                        enableLights(false)
                        enableVibration(false)
                        setShowBadge(false)
                        setSound(null, null)
                        lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                    }
                notificationManager.createNotificationChannel(channel)
            }
        }

        val intent = Intent(this, MainActivity::class.java)

        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE,
            )

        val notification =
            NotificationCompat
                .Builder(this, "Verity") // Use the existing channel ID
                .setContentTitle("Sample App")
                .setContentText("Connected to notifications center")
                .setSmallIcon(R.drawable.app_icon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()

        // 99 is the same id that cancelForegroundNotification later passes to cancel.
        startForeground(99, notification) // Show service notification

        // Cancel the notification after 10 seconds
        Handler(Looper.getMainLooper()).postDelayed({ cancelForegroundNotification() }, 10_000)
    }

    private fun cancelForegroundNotification() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Runs 10 seconds after startForeground, using the fixed id 99.
        notificationManager.cancel(99) // Cancel system service notification
    }
}
