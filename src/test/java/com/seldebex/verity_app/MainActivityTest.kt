/*
 * Checks MainActivity's permission chain under Robolectric: the overlay permission first when it
 * is missing, then notifications, then PhoenixSocketService, which starts even when both are
 * refused.
 */
package com.seldebex.verity_app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val application = RuntimeEnvironment.getApplication()

    /**
     * Answers the pending notification request with a denial and expects the service to start
     * anyway. It must not have started before the answer arrives.
     */
    private fun answerNotificationPermission(activity: MainActivity) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertNull(shadowOf(application).nextStartedService)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PhoenixSocketService::class.java.name, shadowOf(application).nextStartedService.component?.className)
    }

    @Test
    fun asksForOverlaysThenNotificationsThenStartsTheSocketService() {
        // The overlay setting is global shadow state, so each test sets it before building the
        // activity.
        ShadowSettings.setCanDrawOverlays(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val overlay = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.action)
        assertEquals("package:${application.packageName}", overlay.intent.dataString)
        // No permission has been requested while the overlay screen is still open.
        assertNull(shadowOf(activity).lastRequestedPermission)

        // A cancelled result from the settings screen is enough to move on to the notification
        // request.
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        answerNotificationPermission(activity)
    }

    @Test
    fun withOverlaysAllowedAsksForNotificationsAtOnce() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With overlays allowed, the first activity started for a result is not the overlay
        // settings screen.
        assertNotEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivityForResult.intent.action)
        answerNotificationPermission(activity)
    }
}
