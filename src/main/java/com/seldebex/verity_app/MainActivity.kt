/*
 * Runs a start-up permission chain: the overlay permission first if it is missing, then the
 * notification permission, then PhoenixSocketService as a foreground service. Each step runs from
 * the previous step's result callback whatever the result is, so a refusal never stops the chain.
 */
package com.seldebex.verity_app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import result.contract.RequestMultiplePermissionsContract
import result.contract.StartActivityForResultContract

class MainActivity : ComponentActivity() {
    /**
     * Launchers are registered as fields because registerForActivityResult must run before the
     * activity is started.
     */
    private val notificationPermission =
        registerForActivityResult(RequestMultiplePermissionsContract()) {
            // The result map is ignored; the service starts whether or not the permission was
            // granted.
            ContextCompat.startForegroundService(this, Intent(this, PhoenixSocketService::class.java))
        }

    private val overlayPermission =
        registerForActivityResult(StartActivityForResultContract()) { requestNotificationPermission() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Settings.canDrawOverlays(this)) {
            requestNotificationPermission()
        } else {
            // Opens the system overlay-permission screen for this package. The callback moves on
            // without checking the returned code.
            overlayPermission.launch(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
            )
        }
    }

    private fun requestNotificationPermission() {
        notificationPermission.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
    }
}
