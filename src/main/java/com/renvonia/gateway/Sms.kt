/*
 * Sends one SMS and blocks the calling thread until the system reports the send status or 45
 * seconds pass. A receiver is registered for a broadcast action made unique per call with
 * nanoTime. That action is attached as the sent PendingIntent to every message part. The receiver
 * counts parts down and releases a latch, and it is unregistered in a finally block before the
 * method returns.
 */
package com.renvonia.gateway

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Envío de SMS vía SmsManager. Devuelve null si el estado llegó OK,
 * o el motivo si el envío falló.
 */
object Sms {

    fun send(ctx: Context, to: String, body: String): String? {
        val sm = smsManager(ctx)
        val action = "com.renvonia.gateway.SMS_SENT." + System.nanoTime()
        val latch = CountDownLatch(1)
        // This default is kept if the wait times out with no status, so a timeout is reported as a
        // failure.
        var error: String? = "Sin respuesta del sistema"
        // Each part of a multipart message reports its own status.
        var partsLeft = 1

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // A failed part releases the wait with its error; OK does so once every part is OK.
                val e = when (resultCode) {
                    Activity.RESULT_OK -> null
                    SmsManager.RESULT_ERROR_RADIO_OFF -> "Radio apagada"
                    SmsManager.RESULT_ERROR_NULL_PDU -> "PDU nulo"
                    SmsManager.RESULT_ERROR_NO_SERVICE -> "Sin servicio móvil"
                    else -> "Error al enviar (código $resultCode)"
                }
                // With 3 parts, two OK callbacks take partsLeft from 3 to 1, and the third reaches
                // 0 and returns null. Any error callback returns its message at once.
                if (e != null || --partsLeft == 0) { error = e; latch.countDown() }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a receiver must declare whether it is exported. NOT_EXPORTED,
            // together with the package-scoped intent, keeps delivery within this app.
            ctx.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            ctx.registerReceiver(receiver, IntentFilter(action))
        }

        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        try {
            val sent = PendingIntent.getBroadcast(ctx, 0, Intent(action).setPackage(ctx.packageName), flags)
            val parts = sm.divideMessage(body)
            // This is set before sending so that every callback counts against the real number of
            // parts.
            partsLeft = parts.size
            if (parts.size > 1) {
                val sentIntents = ArrayList<PendingIntent>().apply { repeat(parts.size) { add(sent) } }
                sm.sendMultipartTextMessage(to, null, parts, sentIntents, null)
            } else {
                sm.sendTextMessage(to, null, body, sent, null)
            }
            // Espera el estado de envío (hasta 45 s).
            latch.await(45, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // An exception from splitting or sending replaces the default reason with its message.
            error = e.message ?: "Excepción al enviar"
        } finally {
            try { ctx.unregisterReceiver(receiver) } catch (_: Exception) {}
        }
        return error
    }

    @Suppress("DEPRECATION")
    private fun smsManager(ctx: Context): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ctx.getSystemService(SmsManager::class.java)!!
        else SmsManager.getDefault()!!
}
