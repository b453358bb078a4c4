/*
 * Checks the text and in-app route that NotificationMessages builds for each notification kind,
 * parsing JSON the same way payloads arrive. The tests run under Robolectric so the Android string
 * resources and org.json classes are available.
 */
package app.notifications

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationMessagesTest {
    private fun message(json: String) = NotificationMessages.createMessage(NotificationPayload.fromJson(JSONObject(json)))

    @Test
    fun eachKindGetsItsTextAndRoute() {
        // One shared payload. Each kind reads only its own fields from it: goal uses groupName and
        // treeGoal, member_request uses totalRequest, new_badge uses name and redeem_request uses
        // points. Every group route carries groupId 7.
        val group = """"groupId":7,"description":{"groupName":"Oaks","treeGoal":50,"totalRequest":3,"name":"Sprout","points":2.5}"""
        assertEquals(
            NotificationMessages.NotificationWithLink("Oaks reached its goal of 50 trees!", "group-detail?groupId=7"),
            message("""{"id":1,"type":"goal",$group}"""),
        )
        assertEquals(
            NotificationMessages.NotificationWithLink("3 new membership requests to join Oaks.", "approve-new-members?groupId=7"),
            message("""{"type":"member_request",$group}"""),
        )
        // For calendar and approve only the text is checked here, not the route.
        assertEquals("Reminder: Oaks has an event coming up.", message("""{"type":"calendar",$group}""")?.message)
        assertEquals("Your request to join Oaks was accepted.", message("""{"type":"approve",$group}""")?.message)
        assertEquals(
            NotificationMessages.NotificationWithLink("You earned a new badge: Sprout!", "reward"),
            message("""{"type":"new_badge",$group}"""),
        )
        // A points value of 2.5 appears as written, not rounded.
        assertEquals(
            NotificationMessages.NotificationWithLink("You redeemed 2.5 points.", "home"),
            message("""{"type":"redeem_request",$group}"""),
        )
        assertEquals(
            NotificationMessages.NotificationWithLink("Your tree planting event was validated.", "your-trees"),
            message("""{"type":"event_validation","description":{"eventName":"planting"},"metadata":{"status":"valid"}}"""),
        )
        assertEquals(
            NotificationMessages.NotificationWithLink("A problem with a tree was reported.", "home"),
            message("""{"type":"report"}"""),
        )
    }

    @Test
    fun pluralAndEventValidationBranches() {
        // A treeGoal of 1 picks the singular "tree", where 50 gave "trees".
        assertEquals(
            "Oaks reached its goal of 1 tree!",
            message("""{"type":"goal","description":{"groupName":"Oaks","treeGoal":1}}""")?.message,
        )
        // eventName protect reads as "protecting" and status in_review as "is in review".
        assertEquals(
            "Your tree protecting event is in review.",
            message("""{"type":"event_validation","description":{"eventName":"protect"},"metadata":{"status":"in_review"}}""")?.message,
        )
        // With no description or metadata at all, the text falls back to "protecting" and
        // "rejected".
        assertEquals(
            "Your tree protecting event was rejected.",
            message("""{"type":"event_validation"}""")?.message,
        )
    }

    @Test
    fun missingOrUnknownTypeHasNoMessage() {
        // With no type, optString gives an empty string, fromValue finds no constant and
        // createMessage returns null. An unknown string takes the same path.
        assertNull(message("""{"id":1}"""))
        assertNull(message("""{"id":1,"type":"unknown"}"""))
    }
}
