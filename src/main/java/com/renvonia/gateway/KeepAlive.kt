/*
 * Enqueues and cancels one periodic WorkManager job that runs KeepAliveWorker every 15 minutes;
 * both methods key it by the same unique name.
 */
package com.renvonia.gateway

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Mantiene el gateway vivo en segundo plano encolando [KeepAliveWorker]. */
object KeepAlive {
    private const val NAME = "gateway-keepalive"

    fun schedule(ctx: Context) {
        val req = PeriodicWorkRequestBuilder<KeepAliveWorker>(15, TimeUnit.MINUTES).build()
        // KEEP leaves an existing job with this name untouched, so repeated calls neither
        // duplicate nor reschedule it.
        WorkManager.getInstance(ctx)
            .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, req)
    }

    fun cancel(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork(NAME)
    }
}
