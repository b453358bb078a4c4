/*
 * Sets up StringResources at process start, before any component asks it for strings.
 */
package com.seldebex.verity_app

import android.app.Application
import app.notifications.StringResources

class VerityApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        StringResources.init(this)
    }
}
