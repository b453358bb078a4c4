/*
 * Lists the notification kinds the server sends, each with its wire string, and maps a string back
 * to its kind.
 */
package app.notifications

enum class NotificationType(val value: String) {
    GOAL("goal"),
    MEMBER_REQUEST("member_request"),
    CALENDAR("calendar"),
    APPROVE("approve"),
    NEW_BADGE("new_badge"),
    REDEEM_REQUEST("redeem_request"),
    EVENT_VALIDATION("event_validation"),
    REPORT("report");

    /**
     * The lookup is an exact, case-sensitive match, so "Goal" gives null.
     */
    companion object {
        /**
         * Returns null for any value without a matching constant.
         */
        fun fromValue(value: String): NotificationType? =
            values().find { it.value == value }
    }
}
