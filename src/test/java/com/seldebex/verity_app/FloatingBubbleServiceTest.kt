/*
 * Drives FloatingBubbleService through intents and touch events under Robolectric and inspects the
 * windows it adds, its foreground notification and the activities it starts. Each test adds the
 * bubble with a count, a type and a language, then checks the layout and texts, a drag onto the
 * hide bin and the dialog that follows, a tap, or removal. Windows are read through the
 * WindowManager shadow, and touches go straight to the bubble view with the main looper idled
 * after each step.
 */
package com.seldebex.verity_app

import android.app.Notification
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingBubbleServiceTest {
    private val application = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Robolectric's shadow of the application's WindowManager lists every view added as a window,
     * which is how the bubble and the bin are found.
     */
    private val windows = Shadow.extract<ShadowWindowManagerImpl>(application.getSystemService(WindowManager::class.java))

    /**
     * Keys each window view by its tag; the bubble and the bin carry the two BubbleTags values.
     * getValue throws if a tag is missing, which fails the test.
     */
    private fun views() = windows.views.associateBy { it.tag }

    private fun bubble() = views().getValue("floating_bubble")

    private fun add(count: Int, type: Int, languageCode: String): ServiceController<FloatingBubbleService> {
        val intent =
            Intent(application, FloatingBubbleService::class.java)
                .setAction("ADD_BUBBLE")
                .putExtra("count", count)
                .putExtra("type", type)
                .putExtra("languageCode", languageCode)
        // Flags 0 and startId 1. The looper is idled so that work the service posts to the main
        // thread runs before any assertion.
        return Robolectric.buildService(FloatingBubbleService::class.java, intent).create().startCommand(0, 1).also { looper.idle() }
    }

    private fun texts(controller: ServiceController<FloatingBubbleService>): List<CharSequence?> {
        val notification = shadowOf(controller.get()).lastForegroundNotification
        return listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { notification.extras.getCharSequence(it) }
    }

    /**
     * Assumes the background is a GradientDrawable and returns its solid color, or null if it has
     * none.
     */
    private fun color(view: View) = (view.background as GradientDrawable).color?.defaultColor

    /**
     * Compares colors rather than drawables. A fresh View given the expected resource supplies the
     * reference color, so two layouts with the same color would not be told apart.
     */
    private fun assertLayout(drawable: Int) = assertEquals(color(View(application).apply { setBackgroundResource(drawable) }), color(bubble()))

    private fun touch(
        action: Int,
        x: Float,
        y: Float,
    ) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are both now, with meta state 0. Idling runs any handlers the
        // touch listener posts.
        bubble().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        looper.idle()
    }

    /**
     * Drags the bubble onto the bin and releases it. Example: a bubble at (0, 200) and a bin at
     * (300, 900) give a move to (400, 800), a vertical shift of 700 that the bubble's layout y
     * must match exactly. After release the bubble is back at its start, the bin is hidden again
     * and the bubble's FLAG_NOT_FOCUSABLE is cleared.
     */
    private fun dragOntoTheBin() {
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        val bin = views().getValue("hide_bin")
        val start = IntArray(2).also { bubble().getLocationOnScreen(it) }
        val target = IntArray(2).also { bin.getLocationOnScreen(it) }
        touch(MotionEvent.ACTION_MOVE, 100f + target[0] - start[0], 100f + target[1] - start[1])
        assertEquals(View.VISIBLE, bin.visibility)
        assertEquals(target[1] - start[1], (bubble().layoutParams as WindowManager.LayoutParams).y - start[1])
        touch(MotionEvent.ACTION_UP, 100f + target[0] - start[0], 100f + target[1] - start[1])
        assertEquals(start.toList(), IntArray(2).also { bubble().getLocationOnScreen(it) }.toList())
        assertEquals(View.GONE, bin.visibility)
        assertEquals(0, focusBlocked())
    }

    /**
     * Returns 0 when the bubble window may take focus and FLAG_NOT_FOCUSABLE when it may not.
     */
    private fun focusBlocked() = (bubble().layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

    @Test
    fun addShowsTheNotificationTheHiddenBinAndTheBubbleWithItsBadge() {
        val controller = add(3, 0, "en")
        // The title zero-pads the count to two digits, so 3 gives 03. Type 0 selects the planting
        // text and drawable, and the bin starts out hidden.
        assertEquals(listOf("You have 03 tree events pending", "Hey there, don't forget to finish your tree planting activities!"), texts(controller))
        assertEquals(View.GONE, views().getValue("hide_bin").visibility)
        assertEquals(View.VISIBLE, bubble().visibility)
        assertLayout(R.drawable.bubble_planting)
        val badge = bubble().findViewById<TextView>(R.id.badge_count)
        // The badge shows the count without padding; the next test shows it hidden when the count
        // is 1.
        assertEquals("3", badge.text.toString())
        assertEquals(View.VISIBLE, badge.visibility)
    }

    @Test
    fun swahiliProtectingBubbleWithOneEventHidesTheBadge() {
        // languageCode sw switches both notification strings, type 1 selects the protecting
        // drawable, and a count of 1 hides the badge.
        val controller = add(1, 1, "sw")
        assertEquals(listOf("Una tukio 01 mti tukio linalosubiri", "Hujambo, usisahau kumaliza shughuli yako za kulinda miti!"), texts(controller))
        assertLayout(R.drawable.bubble_protecting)
        assertEquals(View.GONE, bubble().findViewById<TextView>(R.id.badge_count).visibility)
    }

    @Test
    fun zeroCountAddsTheBubbleHiddenAndAnUnknownTypeIsPlanting() {
        // A count of 0 still adds the bubble window, only hidden. Type 5 matches neither 0 nor 1
        // and falls back to planting.
        add(0, 5, "en")
        assertEquals(View.GONE, bubble().visibility)
        assertLayout(R.drawable.bubble_planting)
    }

    @Test
    fun removeTakesTheWindowsAwayAndStopsTheService() {
        // A remove on a fresh service that never added anything does not stop it.
        val idle = Robolectric.buildService(FloatingBubbleService::class.java, Intent("REMOVE_BUBBLE")).create().startCommand(0, 1)
        assertFalse(shadowOf(idle.get()).isStoppedBySelf)

        val controller = add(3, 0, "en")
        // startId 2 on the same instance removes both windows, leaves the foreground state and
        // stops the service.
        controller.withIntent(Intent("REMOVE_BUBBLE")).startCommand(0, 2)
        assertTrue(windows.views.isEmpty())
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)

        // destroy and onTaskRemoved also remove the windows. Each add builds a new service
        // instance, but all of them share the application's WindowManager.
        add(3, 0, "en").destroy()
        assertTrue(windows.views.isEmpty())
        add(3, 0, "en").get().onTaskRemoved(null)
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun dropOnTheBinOpensTheDialogWhoseHideRemovesTheBubbles() {
        add(3, 0, "en")
        // Close and delete are each tried on a fresh drop. Both keep the two windows and set
        // FLAG_NOT_FOCUSABLE again.
        for (button in listOf(R.id.btn_close, R.id.btn_delete)) {
            dragOntoTheBin()
            ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
            looper.idle()
            assertEquals(2, windows.views.size)
            assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, focusBlocked())
        }
        dragOntoTheBin()
        // Hide is the only choice that removes both windows.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_hide).performClick()
        looper.idle()
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun tapOpensTheIncompleteActivityAndRemovesTheBubbles() {
        add(3, 0, "en")
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // A movement of 3 pixels across and 2 pixels up between down and up still counts as a tap,
        // not a drag.
        touch(MotionEvent.ACTION_UP, 103f, 98f)
        val started = shadowOf(application).nextStartedActivity
        // The started intent carries a deep link with isResubmit=0. It also has
        // FLAG_ACTIVITY_NEW_TASK, which Android needs when an activity is started outside an
        // activity, and it resolves to MainActivity.
        assertEquals(Uri.parse("verity://verity.official.app/incomplete-activity?isResubmit=0"), started.data)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals(MainActivity::class.java.name, application.packageManager.resolveActivity(started, 0)?.activityInfo?.name)
        assertTrue(windows.views.isEmpty())
    }
}
