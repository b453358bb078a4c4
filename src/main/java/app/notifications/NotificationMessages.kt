/*
 * Turns a notification payload into display text paired with an in-app route. createMessage looks
 * up the payload's type in a table of template lambdas. The chosen lambda pulls fields from the
 * payload's description or metadata, passes them to StringResources as format arguments, and pairs
 * the text with a fixed route, some of which carry the payload's groupId.
 */
package app.notifications

import com.seldebex.verity_app.R

object NotificationMessages {

    /**
     * Result of one template: the formatted text plus the route to open.
     */
    data class NotificationWithLink(val message: String, val deepLink: String)

    /**
     * Holds one formatter per supported notification type; createMessage maps each type to exactly
     * one of these fields.
     */
    data class NotificationMessagesTemplate(
        val goal: (NotificationPayload) -> NotificationWithLink,
        val memberRequest: (NotificationPayload) -> NotificationWithLink,
        val calendar: (NotificationPayload) -> NotificationWithLink,
        val approve: (NotificationPayload) -> NotificationWithLink,
        val newBadge: (NotificationPayload) -> NotificationWithLink,
        val redeemRequest: (NotificationPayload) -> NotificationWithLink,
        val eventValidation: (NotificationPayload) -> NotificationWithLink,
        val report: (NotificationPayload) -> NotificationWithLink
    )

    /**
     * A missing description makes the plural quantities fall back to 0, while the format arguments
     * are passed on as null. For example, treeGoal 5 with groupName "Oak" gives quantity 5 and the
     * arguments "Oak" and 5. redeemRequest with points 12.7 gives quantity 12 through toInt
     * truncation but still formats 12.7. eventValidation picks its text from metadata.status:
     * "valid" and "in_review" each have their own string, and any other status, or missing
     * metadata, gives the rejected text.
     */
    private val templates = NotificationMessagesTemplate(
        goal = { payload ->
            val message = StringResources.getQuantityString(
                R.plurals.goal_reached,
                payload.description?.treeGoal ?: 0,
                payload.description?.groupName,
                payload.description?.treeGoal ?: 0
            )
            NotificationWithLink(message, "group-detail?groupId=${payload.groupId}")
        },
        memberRequest = { payload ->
            val message = StringResources.getString(
                R.string.new_membership_requests,
                payload.description?.totalRequest,
                payload.description?.groupName
            )
            NotificationWithLink(message, "approve-new-members?groupId=${payload.groupId}")
        },
        calendar = { payload ->
            val message = StringResources.getString(
                R.string.event_reminder,
                payload.description?.groupName
            )
            NotificationWithLink(message, "group-detail?groupId=${payload.groupId}")
        },
        approve = { payload ->
            val message = StringResources.getString(
                R.string.request_accepted,
                payload.description?.groupName
            )
            NotificationWithLink(message, "group-detail?groupId=${payload.groupId}")
        },
        newBadge = { payload ->
            val message = StringResources.getString(
                R.string.new_badge,
                payload.description?.name
            )
            NotificationWithLink(message, "reward")
        },
        redeemRequest = { payload ->
            val message = StringResources.getQuantityString(
                R.plurals.redeemed_points,
                payload.description?.points?.toInt() ?: 0,
                payload.description?.points
            )
            NotificationWithLink(message, "home")
        },
        eventValidation = { payload ->
            val typeText = if (payload.description?.eventName == "planting") {
                // Only the exact eventName "planting" selects this text; any other value, or a
                // missing description, falls through to the protecting text.
                StringResources.getString(R.string.planting)
            } else {
                StringResources.getString(R.string.protecting)
            }

            val message = when (payload.metadata?.status) {
                "valid" -> StringResources.getString(R.string.event_validation, typeText)
                "in_review" -> StringResources.getString(R.string.in_review_event_validation, typeText)
                else -> StringResources.getString(R.string.rejected_event_validation, typeText)
            }
            NotificationWithLink(message, "your-trees")
        },
        report = { _ ->
            val message = StringResources.getString(R.string.tree_problem_reported)
            NotificationWithLink(message, "home")
        }
    )

    fun createMessage(payload: NotificationPayload): NotificationWithLink? {
        // The map is rebuilt on every call and holds one entry per template, so adding a type
        // needs both a template field and an entry here.
        val messageFactories = mapOf(
            NotificationType.GOAL to templates.goal,
            NotificationType.MEMBER_REQUEST to templates.memberRequest,
            NotificationType.CALENDAR to templates.calendar,
            NotificationType.APPROVE to templates.approve,
            NotificationType.NEW_BADGE to templates.newBadge,
            NotificationType.REDEEM_REQUEST to templates.redeemRequest,
            NotificationType.EVENT_VALIDATION to templates.eventValidation,
            NotificationType.REPORT to templates.report
        )

        // A type with no entry here makes the lookup return null, so the safe call returns null
        // without invoking any template.
        return messageFactories[payload.type]?.invoke(payload)
    }
}
