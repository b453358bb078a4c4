/*
 * Parses one recipient entry from a pushed notification's user_notification_ids list.
 */
package app.notifications

import org.json.JSONObject

/**
 * One user that a pushed notification is for; id is the user's id.
 */
data class UserNotificationId(
    val id: Int? = null
) {
    companion object {
        /**
         * id stays null only when the key is missing.
         */
        fun fromJson(jsonObject: JSONObject): UserNotificationId = UserNotificationId(
            id = if (jsonObject.has("id")) jsonObject.optInt("id") else null
        )
    }
}
