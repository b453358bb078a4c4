package app.constraints

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture
import logging.Logger

val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

// Completes the future with a worker result; true if this call set the value.
val SettableFuture<ListenableWorker.Result>.isRunning: Boolean
    get() = this.set(ListenableWorker.Result.a())

/**
 * Completes the future with Result.b(); true only if this call set the value.
 */
val SettableFuture<ListenableWorker.Result>.isEnqueued: Boolean
    get() = this.set(ListenableWorker.Result.b())
