/*
 * Keeps one application context so that code without a Context can format strings and plurals.
 */
package app.notifications

import android.content.Context

/**
 * The app's string resources for code that holds no Context; the Application calls init at start.
 */
object StringResources {
    /**
     * Unset until init runs; any getter called before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    fun init(context: Context) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // retained.
        this.context = context.applicationContext
    }

    fun getString(resId: Int, vararg args: Any?): String = context.getString(resId, *args)

    fun getQuantityString(resId: Int, quantity: Int, vararg args: Any?): String =
        context.resources.getQuantityString(resId, quantity, *args)
}
