/*
 * Requests several runtime permissions through the activity result API and returns a map from
 * permission name to granted. getSynchronousResult answers without launching when nothing was
 * asked for or everything is already granted. Otherwise createIntent builds the request, and
 * parseResult reads the names and grant codes from the returned intent.
 */
package result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.ContextCompat

class RequestMultiplePermissionsContract :
    ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    override fun createIntent(
        context: Context,
        input: Array<String>,
    ): Intent = buildRequestIntent(input)

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>,
    ): SynchronousResult<Map<String, Boolean>>? {
        if (input.isEmpty()) {
            // Empty input never launches anything and yields an empty map.
            return SynchronousResult(emptyMap())
        }

        if (input.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            return SynchronousResult(input.associateWith { true })
        }

        // Returning null tells the launcher to go on with createIntent.
        return null
    }

    override fun parseResult(
        resultCode: Int,
        intent: Intent?,
    ): Map<String, Boolean> {
        // A cancelled request or missing data gives an empty map, not a map of false values.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()
        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")

        return if (grantResults != null && permissions != null) {
            // Pairs names with codes by position: [CAMERA, RECORD_AUDIO] with [0, -1] gives
            // {CAMERA=true, RECORD_AUDIO=false}. zip stops at the shorter array, and a repeated
            // name keeps its last result.
            permissions.toList().zip(grantResults.map { it == PackageManager.PERMISSION_GRANTED }).toMap()
        } else {
            emptyMap()
        }
    }

    companion object {
        fun buildRequestIntent(input: Array<String>): Intent =
            Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
    }
}
