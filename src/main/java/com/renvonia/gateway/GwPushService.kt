/*
 * Handles FCM callbacks. A new token is registered with Api on a background thread, but only when
 * this device is the gateway. Each incoming message restarts GatewayService on a gateway. A
 * message whose data has a non-blank title also shows a notification.
 */
package com.renvonia.gateway

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.concurrent.thread

/**
 * Recibe el push "despertá" por FCM y reactiva la pasarela. Si manda una
 * notificación ({title, body}) la muestra.
 */
class GwPushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        if (!Prefs.isGateway(applicationContext)) return
        thread {
            try { Api.registerFcmToken(applicationContext, token) } catch (_: Exception) {}
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (Prefs.isGateway(applicationContext)) {
            try { GatewayService.start(applicationContext) } catch (_: Exception) {}
        }
        val title = message.data["title"]
        val body = message.data["body"]
        if (!title.isNullOrBlank()) {
            // A null body becomes "null" in the hashed id but is shown as empty text.
            Notify.show(applicationContext, (title + body).hashCode(), title, body.orEmpty())
        }
    }
}
