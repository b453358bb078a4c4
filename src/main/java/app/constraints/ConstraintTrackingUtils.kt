package app.constraints

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.Logger

val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

// Completes the future with a worker result; true if this call set the value.
val SettableFuture<ListenableWorker.Result>.completedAsFailure: Boolean
    get() = this.set(ListenableWorker.Result.failure())

/**
 * Completes the future with Result.retry(); true only if this call set the value.
 */
val SettableFuture<ListenableWorker.Result>.completedAsRetry: Boolean
    get() = this.set(ListenableWorker.Result.retry())
