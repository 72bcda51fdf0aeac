/*
 * Handles incoming SMS broadcasts. The network call is left to a WorkManager job, one
 * InboundWorker per sender, so it never runs inside onReceive.
 */
package com.renvonia.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

/**
 * SMS recibidos: mientras este teléfono es la pasarela, los reenvía al servidor (InboundWorker),
 * que los guarda como respuesta del rastreador.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // On a phone that is not the gateway, nothing is queued and the message is left alone.
        if (!Prefs.isGateway(ctx)) return
        // A long message arrives in several parts; the parts from one sender are joined.
        val bySender = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            .groupBy({ it.originatingAddress.orEmpty() }, { it.messageBody.orEmpty() })
        val work = WorkManager.getInstance(ctx)
        for ((from, parts) in bySender) work.enqueue(
            OneTimeWorkRequestBuilder<InboundWorker>()
                .setInputData(workDataOf("from" to from, "text" to parts.joinToString(""))).build()
        )
    }
}
