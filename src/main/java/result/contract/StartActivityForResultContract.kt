/*
 * Launches the caller's Intent unchanged and returns its result code and data wrapped in an
 * ActivityResult, without interpreting either.
 */
package result.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

class StartActivityForResultContract : ActivityResultContract<Intent, ActivityResult>() {
    override fun createIntent(
        context: Context,
        input: Intent,
    ) = input

    override fun parseResult(
        resultCode: Int,
        intent: Intent?,
    ) = ActivityResult(resultCode, intent)

    companion object
}
