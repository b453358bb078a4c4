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
        val running = SettableFuture.create<ListenableWorker.Result>()
        assertTrue(running.isRunning)
        assertFalse(running.isEnqueued)
        assertEquals(ListenableWorker.Result.failure(), running.get())

        val enqueued = SettableFuture.create<ListenableWorker.Result>()
        assertTrue(enqueued.isEnqueued)
        assertFalse(enqueued.isRunning)
        assertEquals(ListenableWorker.Result.retry(), enqueued.get())
    }

    @Test
    fun tagCarriesWorkManagersPrefix() {
        assertEquals("WM-ConstraintTrkngWrkr", TAG)
    }
}
