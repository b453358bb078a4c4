/*
 * Checks two future-completing helper properties and the log tag of this package.
 */
package app.constraints

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConstraintTrackingUtilsTest {
    @Test
    fun eachPropertySetsItsResultOnce() {
        val failed = SettableFuture.create<ListenableWorker.Result>()
        // Reading completedAsFailure completes a fresh future with failure and yields true. The
        // later completedAsRetry on the same future yields false because a result is already set.
        assertTrue(failed.completedAsFailure)
        assertFalse(failed.completedAsRetry)
        assertEquals(ListenableWorker.Result.failure(), failed.get())

        val retried = SettableFuture.create<ListenableWorker.Result>()
        assertTrue(retried.completedAsRetry)
        assertFalse(retried.completedAsFailure)
        assertEquals(ListenableWorker.Result.retry(), retried.get())
    }

    @Test
    fun tagCarriesWorkManagersPrefix() {
        // Expects WorkManager's WM- prefix followed by the shortened name.
        assertEquals("WM-ConstraintTrkngWrkr", TAG)
    }
}
