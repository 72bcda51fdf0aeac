/*
 * Posts a notification on the "avisos" channel that opens MainActivity when tapped and disappears
 * once tapped. The channel is created on every call, and Android keeps an existing channel's user
 * settings when it is created again.
 */
package com.renvonia.gateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Notificaciones de push ({title, body}), en su propio canal. */
object Notify {
    private const val CHANNEL_ID = "avisos"

    fun show(ctx: Context, id: Int, title: String, body: String) {
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Avisos", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Tapping the notification opens the app.
        val open = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(ctx, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Posting with an id already shown replaces that notification instead of adding a second
        // one.
        mgr.notify(id, n)
    }
}
