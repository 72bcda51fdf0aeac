package com.renvonia.gateway

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.concurrent.thread

/**
 * Push NATIVO (FCM). Registra el token del dispositivo en el backend.
 */
object Push {
    /** Obtiene el token de FCM y lo registra en el backend. */
    fun registerCurrent(ctx: Context) {
        try {
            // The token arrives asynchronously on the main thread, so registration runs on a new
            // thread; all failures are ignored.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                thread {
                    try { Api.registerFcmToken(ctx, token!!) } catch (e: Exception) { }
                }
            }
        } catch (e: Exception) { }
    }
}
