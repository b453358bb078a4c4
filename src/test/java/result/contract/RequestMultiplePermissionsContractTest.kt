/*
 * Checks the permissions contract against the androidx action and extra names: the launch intent,
 * the early result when every permission is already held, and the parsing of grant results.
 */
package result.contract

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequestMultiplePermissionsContractTest {
    private val contract = RequestMultiplePermissionsContract()
    private val context = RuntimeEnvironment.getApplication()
    private val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)

    @Test
    fun createIntentAsksForThePermissions() {
        val intent = contract.createIntent(context, permissions)
        // These names match androidx's RequestMultiplePermissions, which lets ComponentActivity's
        // result registry turn the launch into a runtime permission request.
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", intent.action)
        assertArrayEquals(permissions, intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"))
    }

    @Test
    fun synchronousResultOnlyWhenNothingIsLeftToAsk() {
        // An empty request returns an empty map at once, without asking.
        assertEquals(emptyMap<String, Boolean>(), contract.getSynchronousResult(context, emptyArray())?.value)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With one of the two permissions granted the result is null, which means a request must
        // be launched.
        assertNull(contract.getSynchronousResult(context, permissions))
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // Once both are granted it returns every permission mapped to true.
        assertEquals(permissions.associateWith { true }, contract.getSynchronousResult(context, permissions)?.value)
    }

    @Test
    fun parseResultPairsPermissionsWithGrants() {
        val answer =
            Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions)
                .putExtra(
                    "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
                    intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED),
                )
        // Grants pair with permissions by index, so GRANTED gives true and DENIED gives false.
        assertEquals(
            mapOf(Manifest.permission.POST_NOTIFICATIONS to true, Manifest.permission.CAMERA to false),
            contract.parseResult(Activity.RESULT_OK, answer),
        )
        // A cancelled result, a null intent and an intent without the extras all give an empty
        // map.
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_CANCELED, answer))
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_OK, null))
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_OK, Intent()))
    }
}
