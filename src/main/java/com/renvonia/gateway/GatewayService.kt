/*
 * Runs a foreground service that fetches pending commands from Api, sends each one with Sms and
 * reports each outcome back. start() launches the service and schedules KeepAlive, and stop()
 * stops it and cancels KeepAlive. onStartCommand starts a single worker thread, guarded by the
 * volatile running flag. A later start or a requestPoll() call sets pollNow instead, which cuts
 * the wait short. After any send the loop fetches again at once. Otherwise it waits up to 15 s. On
 * GatewayInactiveException it clears the gateway and shuts the service down.
 */
package com.renvonia.gateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import kotlin.concurrent.thread

class GatewayService : Service() {

    companion object {
        private const val CHANNEL_ID = "gateway"
        private const val NOTIF_ID = 1
        private const val POLL_INTERVAL_MS = 15_000L
        private const val POLL_STEP_MS = 400L

        /**
         * Set in onCreate and cleared in onDestroy only while it still points to this instance, so
         * requestPoll() does nothing when no service exists.
         */
        @Volatile private var INSTANCE: GatewayService? = null

        /** Pide un poll inmediato. */
        fun requestPoll() {
            INSTANCE?.pollNow = true
        }

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, GatewayService::class.java))
            KeepAlive.schedule(ctx)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, GatewayService::class.java))
            KeepAlive.cancel(ctx)
        }
    }

    @Volatile private var running = false
    @Volatile private var pollNow = false
    private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
        createChannel()
        startForeground(NOTIF_ID, buildNotification("Pasarela activa"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start only wakes the existing worker instead of spawning a second loop.
        if (!running) {
            running = true
            Prefs.setRunning(this, true)
            worker = thread(start = true) { loop() }
        } else {
            pollNow = true
        }
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY
    }

    private fun loop() {
        while (running) {
            var sentSomething = false
            // Cleared before the fetch, so a poll request that arrives during it is not lost.
            pollNow = false
            try {
                val pending = Api.pending(this)
                for (i in 0 until pending.length()) {
                    if (!running) break
                    val cmd = pending.getJSONObject(i)
                    val id = cmd.getString("id")
                    val to = cmd.getString("to_number")
                    val text = cmd.getString("command")
                    val err = Sms.send(this, to, text)
                    // Each command's result is reported right after its send. A null err means
                    // success, and a non-null err is sent back as the failure text.
                    Api.result(this, id, err == null, err)
                    sentSomething = true
                }
                Vigilante.contactoBueno(this)
            } catch (e: GatewayInactiveException) {
                // La pasarela ya no está activa: no reintentar.
                running = false
                Prefs.clearGateway(this)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return
            } catch (e: Exception) {
                // Any other failure, from fetching, sending or reporting, is recorded, and the
                // loop goes on to the normal wait.
                Vigilante.contactoMalo(this)
            }

            // Si hubo envíos, volver a consultar enseguida por si encolaron otros.
            if (sentSomething) continue

            // Si no, esperar, pero despertando si pollNow se activa.
            var waited = 0L
            // Sleeping in 400 ms steps means a stop or poll request is noticed within about 400
            // ms. A full wait takes 38 steps, because waited reaches 15,200 ms before the limit
            // check fails.
            while (running && waited < POLL_INTERVAL_MS && !pollNow) {
                try { Thread.sleep(POLL_STEP_MS) } catch (_: InterruptedException) {}
                waited += POLL_STEP_MS
            }
        }
    }

    override fun onDestroy() {
        running = false
        Prefs.setRunning(this, false)
        // The interrupt wakes the worker from its sleep, and running=false makes it leave the loop
        // at its next check.
        worker?.interrupt()
        if (INSTANCE === this) INSTANCE = null
        super.onDestroy()
    }

    private fun buildNotification(text: String): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Nexo Track Pasarela")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .build()

    private fun createChannel() {
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Pasarela SMS", NotificationManager.IMPORTANCE_LOW)
        )
    }
}
