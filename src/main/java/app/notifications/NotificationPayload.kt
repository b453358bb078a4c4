/*
 * Parses one notification object from the server into a payload where every field may be null,
 * handing nested objects to their own parsers.
 */
package app.notifications

import org.json.JSONObject

data class NotificationPayload(
    val id: Int? = null,
    val type: NotificationType? = null,
    val groupId: Int? = null,
    val description: NotificationDescription? = null,
    val metadata: Metadata? = null
) {
    companion object {
        /**
         * id and groupId are null only when the key is absent; a present non-numeric value gives
         * 0. A missing type gives an empty string from optString, which fromValue maps to null.
         */
        fun fromJson(jsonObject: JSONObject): NotificationPayload = NotificationPayload(
            id = if (jsonObject.has("id")) jsonObject.optInt("id") else null,
            type = NotificationType.fromValue(jsonObject.optString("type")),
            groupId = if (jsonObject.has("groupId")) jsonObject.optInt("groupId") else null,
            description = jsonObject.optJSONObject("description")?.let { NotificationDescription.fromJson(it) },
            metadata = jsonObject.optJSONObject("metadata")?.let { Metadata.fromJson(it) }
        )
    }
}
