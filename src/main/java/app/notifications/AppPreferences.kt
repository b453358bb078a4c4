/*
 * Reads the two identities the notification code sends to the server: the user id from the app's
 * private preferences and the device's ANDROID_ID secure setting.
 */
package app.notifications

import android.content.Context
import android.provider.Settings

object AppPreferences {
    /**
     * The signed-in user's id, written by the sign-in part of the app; -1 when no one is signed in.
     */
    fun userId(context: Context): Int =
        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).getInt("user_id", -1)

    /**
     * Can return null when the secure setting holds no value.
     */
    fun deviceId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
