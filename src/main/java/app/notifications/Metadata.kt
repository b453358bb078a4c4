/*
 * Holds a notification's status, parsed from JSON by the companion's fromJson factory.
 */
package app.notifications

import org.json.JSONObject

data class Metadata(
    val status: String? = null
) {
    companion object {
        fun fromJson(jsonObject: JSONObject): Metadata = Metadata(
            status = jsonObject.optString("status")
        )
    }
}
