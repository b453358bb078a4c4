/*
 * Stands in for the phone: the app's start command. It starts the notification server stand-in
 * holding the notifications of a JSON file for a user, then, under Robolectric, signs that user in,
 * allows overlays and grants the permissions as a user would, launches MainActivity, creates the
 * service that MainActivity started, and prints each notification that the app posts. With
 * --bubble COUNT TYPE LANG it also delivers ADD_BUBBLE to FloatingBubbleService.
 *
 * Usage: USER_ID NOTIFICATIONS_FILE [--bubble COUNT TYPE LANG]
 */
package stubs

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import com.seldebex.verity_app.FloatingBubbleService
import com.seldebex.verity_app.MainActivity
import com.seldebex.verity_app.PhoenixSocketService
import com.seldebex.verity_app.R
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import kotlin.system.exitProcess

/**
 * Runs Phone through JUnit, prints the trace of each failure and exits with 0 only if the test
 * passed. The test fills the notification server from the file, drives MainActivity and
 * PhoenixSocketService on Robolectric's main looper, and then prints what was posted. It waits up
 * to ten seconds, until there are more notifications than the file holds.
 */
fun main(args: Array<String>) {
    // The Robolectric sandbox loads its own copy of Phone, so the arguments go by system property.
    System.setProperty("phone.args", args.joinToString("\n"))
    val result = JUnitCore.runClasses(Phone::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Phone {
    private val application = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val notificationManager = shadowOf(application.getSystemService(NotificationManager::class.java))

    @Test
    fun run() {
        val args = System.getProperty("phone.args").split("\n")
        val userId = args[0].toInt()
        val notifications = JSONArray(File(args[1]).readText())
        NotificationServer().use { server ->
            for (i in 0 until notifications.length()) server.hold(notifications.getJSONObject(i), listOf(userId))
            System.setProperty("server.url", server.start())

            application.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putInt("user_id", userId).commit()
            ShadowSettings.setCanDrawOverlays(true)
            shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            looper.idle()
            // Only onCreate runs here. Android would follow it with onStartCommand, which carries
            // the intent that MainActivity started the service with, so this service never
            // receives that intent's action or extras.
            Robolectric.buildService(PhoenixSocketService::class.java, shadowOf(application).nextStartedService).create()
            val deadline = System.currentTimeMillis() + 10_000
            while (notificationManager.allNotifications.size <= notifications.length() && System.currentTimeMillis() < deadline) {
                looper.idle()
                Thread.sleep(10)
            }
            notificationManager.allNotifications.forEach(::print)

            if (args.getOrNull(2) == "--bubble") bubble(args[3].toInt(), args[4].toInt(), args[5])
        }
    }

    private fun bubble(
        count: Int,
        type: Int,
        languageCode: String,
    ) {
        val intent =
            Intent(application, FloatingBubbleService::class.java)
                .setAction("ADD_BUBBLE")
                .putExtra("count", count)
                .putExtra("type", type)
                .putExtra("languageCode", languageCode)
        val service = Robolectric.buildService(FloatingBubbleService::class.java, intent).create().startCommand(0, 1).get()
        looper.idle()
        print(shadowOf(service).lastForegroundNotification)
        // The service's overlays are the windows with a tag; the activity's window has none.
        for (view in Shadow.extract<ShadowWindowManagerImpl>(application.getSystemService(WindowManager::class.java)).views.filter { it.tag != null }) {
            val badge = view.findViewById<TextView>(R.id.badge_count)
            println("overlay ${view.tag}: ${if (view.visibility == 0) "shown" else "hidden"}, ${view.width}x${view.height}" +
                (badge?.let { ", badge ${if (it.visibility == 0) it.text else "hidden"}" } ?: ""))
        }
    }

    private fun print(notification: Notification) {
        val intent = shadowOf(notification.contentIntent).savedIntent
        val extras = notification.extras
        println("notification: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)} | " +
            (intent.dataString ?: intent.component?.className))
    }
}
