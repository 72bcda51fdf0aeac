/*
 * Forwards one received SMS (the "from" and "text" input data) through Api.inbound. A
 * GatewayInactiveException ends the work as failed, while any other error asks WorkManager for a
 * retry.
 */
package com.renvonia.gateway

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Reenvía al servidor un SMS recibido (Api.inbound). WorkManager keeps the message; while the
 * network is down or the server errors, it is retried with backoff until the server takes it.
 */
class InboundWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result = try {
        Api.inbound(applicationContext, inputData.getString("from")!!, inputData.getString("text")!!)
        Result.success()
    } catch (e: GatewayInactiveException) {
        // Este teléfono ya no es la pasarela: el servidor no lo aceptará.
        Result.failure()
    } catch (e: Exception) {
        Result.retry()
    }
}
