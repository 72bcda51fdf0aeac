package com.renvonia.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import kotlin.concurrent.thread

/**
 * SMS recibidos: mientras este teléfono es la pasarela, los reenvía al servidor (Api.inbound),
 * que los guarda como respuesta del rastreador.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (!Prefs.isGateway(ctx)) return
        // A long message arrives in several parts; the parts from one sender are joined.
        val bySender = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            .groupBy({ it.originatingAddress.orEmpty() }, { it.messageBody.orEmpty() })
        val app = ctx.applicationContext
        val done = goAsync()
        thread {
            try {
                for ((from, parts) in bySender) Api.inbound(app, from, parts.joinToString(""))
            } finally { done.finish() }
        }
    }
}
