package com.renvonia.gateway

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Trabajo periódico que re-arranca GatewayService si el gateway está
 * configurado y el usuario lo dejó ENCENDIDO.
 */
class KeepAliveWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val c = applicationContext
        // Solo si hay modo gateway y el usuario lo tiene encendido.
        if (Prefs.isGateway(c) && Prefs.isRunning(c)) {
            // Start failures are ignored, so the job still reports success and tries again next
            // period.
            try { GatewayService.start(c) } catch (e: Exception) { }
        }
        return Result.success()
    }
}
