/*
 * Carries a notification's optional details, built from a JSON object by fromJson and read by the
 * message templates to fill in their text.
 */
package app.notifications

import org.json.JSONObject

data class NotificationDescription(
    val groupName: String? = null,
    val totalRequest: Int? = null,
    val treeGoal: Int? = null,
    val name: String? = null,
    val phoneNumber: String? = null,
    val points: Double? = null,
    val eventName: String? = null,
    val status: String? = null
) {
    override fun toString(): String =
        "NotificationDescription(groupName=" + groupName + ", totalRequest=" + totalRequest +
            ", treeGoal=" + treeGoal + ", name=" + name + ", phoneNumber=" + phoneNumber +
            ", points=" + points + ", status=" + status + ")"

    companion object {
        /**
         * optInt and optDouble give 0 for a missing key, so takeIf turns 0 into null; a sent value
         * of 0, as in {"treeGoal":0}, also ends up null. The string fields use optString, which
         * returns a non-null value even when the key is absent.
         */
        fun fromJson(jsonObject: JSONObject): NotificationDescription = NotificationDescription(
            groupName = jsonObject.optString("groupName"),
            eventName = jsonObject.optString("eventName"),
            totalRequest = jsonObject.optInt("totalRequest").takeIf { it != 0 },
            treeGoal = jsonObject.optInt("treeGoal").takeIf { it != 0 },
            name = jsonObject.optString("name"),
            phoneNumber = jsonObject.optString("phoneNumber"),
            points = jsonObject.optDouble("points", 0.0).takeIf { it != 0.0 },
            status = jsonObject.optString("status")
        )
    }
}
