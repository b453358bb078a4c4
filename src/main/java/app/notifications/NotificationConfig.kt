/*
 * Fixed names shared by the broadcast sender, its receivers and the notification channel.
 */
package app.notifications

object NotificationConfig {
    /**
     * The broadcast action for a received notification.
     */
    fun action(): String = "com.seldebex.verity_app.NOTIFICATION"

    /**
     * The channel that PhoenixSocketService creates.
     */
    fun channelId(): String = "Verity"
}
