/*
 * Runs PhoenixSocketService under Robolectric against a local websocket notification server and
 * checks what the service sends, shows, broadcasts and acknowledges. The address comes through the
 * server.url system property, and the identities come through the same preferences and secure
 * setting the app reads. Socket traffic runs on real threads, so the tests poll with await while
 * idling the paused main looper. They advance the looper clock to fire the five-second reconnects
 * and the timed cleanup.
 */
package com.seldebex.verity_app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import app.notifications.NotificationConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.NotificationServer
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PhoenixSocketServiceTest {
    private val application = RuntimeEnvironment.getApplication()
    private val notificationManager = shadowOf(application.getSystemService(NotificationManager::class.java))
    private val looper = shadowOf(Looper.getMainLooper())
    private val server = NotificationServer()

    @Before
    fun setUp() {
        // Gives AppPreferences.deviceId a fixed value that the join message must carry.
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @After
    fun tearDown() {
        server.close()
    }

    private fun signIn(userId: Int) {
        // Writes the same preferences file and key that AppPreferences.userId reads. commit writes
        // synchronously, so the value is in place before the service is created.
        application.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putInt("user_id", userId).commit()
    }

    private fun startService(url: String): ServiceController<PhoenixSocketService> {
        // Set before create so that the service connects to this address. The property lasts for
        // the whole JVM, so each test sets its own.
        System.setProperty("server.url", url)
        return Robolectric.buildService(PhoenixSocketService::class.java).create()
    }

    private fun await(condition: () -> Boolean) {
        // Polls for up to 10 seconds of wall time. Each round idles the main looper so callbacks
        // posted from socket threads can run, and a timeout throws IllegalStateException.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            looper.idle()
            Thread.sleep(10)
        }
    }

    private fun events() = server.received.map { it.getString("event") }

    /**
     * True once the next main-looper task is due exactly 5000 ms from now, which is the reconnect
     * delay. Robolectric's clock stands still unless idleFor moves it, so the equality holds
     * steady: at uptime 1000 the test waits for a task due at 6000.
     */
    private fun awaitReconnectScheduled() = await { looper.nextScheduledTaskTime.toMillis() == SystemClock.uptimeMillis() + 5000 }

    /** (text, link) of each notification that opens a link. */
    private fun shown() =
        notificationManager.allNotifications.mapNotNull { notification ->
            shadowOf(notification.contentIntent).savedIntent.dataString?.let {
                // Only notifications whose content intent carries data are counted, so
                // notification 99, the connection notice, is left out.
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() to it
            }
        }

    @Test
    fun startJoinsWithTheDeviceThenSyncsTheUser() {
        signIn(5)
        startService(server.start())
        // Notification 99 is already posted once the service has been created.
        val notice = notificationManager.getNotification(99)
        assertEquals("Connected to notifications center", notice.extras.getCharSequence(Notification.EXTRA_TEXT))
        await { server.received.size == 2 }
        val (join, sync) = server.received
        // The join goes first, on topic notification with the device id. The sync follows with the
        // signed-in user's id.
        assertEquals(listOf("phx_join", "sync"), events())
        assertEquals("notification", join.getString("topic"))
        assertEquals("device-1", join.getJSONObject("payload").getString("device_id"))
        assertEquals(5, sync.getJSONObject("payload").getInt("user_id"))
        // After ten seconds of looper time the connection notice has been removed.
        looper.idleFor(Duration.ofSeconds(10))
        assertNull(notificationManager.getNotification(99))
    }

    @Test
    fun withNoUserSignedInItOnlyJoins() {
        startService(server.start())
        await { server.received.isNotEmpty() }
        // With no user_id stored, userId gives -1 and the service only joins. The pause gives a
        // stray sync time to arrive.
        Thread.sleep(300)
        assertEquals(listOf("phx_join"), events())
    }

    @Test
    fun syncShowsEveryNotificationHeldForTheUser() {
        signIn(5)
        // Four held notifications: user 5 has ids 1, 2 and 3, while id 4 is only for user 6 and
        // must not appear.
        server.hold(JSONObject("""{"id":1,"type":"goal","groupId":7,"description":{"groupName":"Oaks","treeGoal":50}}"""), listOf(5))
        server.hold(JSONObject("""{"id":2,"type":"report"}"""), listOf(5, 6))
        server.hold(JSONObject("""{"id":3,"type":"new_badge","description":{"name":"Sprout"}}"""), listOf(5))
        server.hold(JSONObject("""{"id":4,"type":"approve","groupId":8,"description":{"groupName":"Elms"}}"""), listOf(6))
        startService(server.start())
        await { shown().size >= 3 }
        // Set equality after waiting for three proves that no fourth notification was shown. Each
        // link is the message's route under the app's scheme and host.
        assertEquals(
            setOf(
                "Oaks reached its goal of 50 trees!" to "sample://sample.example/group-detail?groupId=7",
                "A problem with a tree was reported." to "sample://sample.example/home",
                "You earned a new badge: Sprout!" to "sample://sample.example/reward",
            ),
            shown().toSet(),
        )
    }

    @Test
    fun pushedNotificationForTheUserIsBroadcastShownAndAcknowledged() {
        signIn(5)
        startService(server.start())
        await { server.received.size == 2 }
        // The first push lists only user 6, so the service signed in as 5 ignores it. The second
        // lists 6 and 5 and is handled.
        server.send(JSONObject("""{"id":11,"type":"report"}"""), listOf(6))
        server.send(JSONObject("""{"id":12,"type":"calendar","groupId":3,"description":{"groupName":"Oaks"}}"""), listOf(6, 5))
        await { server.acknowledged.isNotEmpty() }
        // Only the signed-in user's acknowledgement, (5, 12), reaches the server.
        assertEquals(listOf(5 to 12), server.acknowledged)
        assertEquals(listOf("Reminder: Oaks has an event coming up." to "sample://sample.example/group-detail?groupId=3"), shown())
        // The broadcast uses NotificationConfig.action and is limited to this app's package.
        val broadcast = shadowOf(application).broadcastIntents.single { it.action == NotificationConfig.action() }
        assertEquals(application.packageName, broadcast.`package`)
        val data = JSONObject(broadcast.getStringExtra("notificationData")!!)
        // notificationData holds the whole channel message. Its payload.notification is itself a
        // JSON string, so it is parsed twice.
        assertEquals(12, JSONObject(data.getJSONObject("payload").getString("notification")).getInt("id"))
    }

    @Test
    fun reconnectsFiveSecondsAfterAFailedConnectAndAfterTheServerCloses() {
        signIn(5)
        // Opens and closes a socket to get a free port, so the first connect fails.
        val port = ServerSocket(0).use { it.localPort }
        startService("ws://127.0.0.1:$port/socket/websocket")
        awaitReconnectScheduled()
        // The server comes up on that port before the scheduled retry fires.
        server.start(port)
        looper.idleFor(Duration.ofSeconds(5))
        await { server.received.size == 2 }
        looper.idleFor(Duration.ofSeconds(5))

        // Closing the sockets from the server side makes the service schedule another reconnect
        // five seconds out, and that reconnect joins and syncs again.
        server.closeSockets()
        awaitReconnectScheduled()
        looper.idleFor(Duration.ofSeconds(5))
        await { server.received.size == 4 }
        assertEquals(listOf("phx_join", "sync", "phx_join", "sync"), events())
    }

    @Test
    fun destroyClosesTheSocketAndNothingReopensIt() {
        signIn(5)
        val service = startService(server.start())
        await { server.received.size == 2 }
        service.destroy()
        // After destroy a reconnect is still scheduled, but running it opens no socket: nothing
        // new is received and a later push gets no acknowledgement.
        awaitReconnectScheduled()
        looper.idleFor(Duration.ofSeconds(5))
        server.send(JSONObject("""{"id":13,"type":"report"}"""), listOf(5))
        Thread.sleep(300)
        assertEquals(listOf("phx_join", "sync"), events())
        assertEquals(emptyList<Pair<Int, Int>>(), server.acknowledged)
    }
}
