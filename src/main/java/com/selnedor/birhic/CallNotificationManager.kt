/*
 * Builds and posts the incoming-call notification, and provides the helpers that the other
 * notifications use. showIncomingCall creates three MainActivity PendingIntents: full-screen,
 * answer and reject. Each carries the caller and call ids and has its own request code. It posts
 * the result under one fixed id, so a later call replaces the notification and cancelIncomingCall
 * removes it. notificationBuilder creates the channel on API 26 and higher before it builds, and
 * mainActivityIntent turns an extras lambda into an immutable PendingIntent.
 */
package com.selnedor.birhic

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

// Notification d'appel entrant : plein écran, avec les actions répondre / refuser.
object CallNotificationManager {
    private const val NOTIFICATION_ID = 300

    @Suppress("DEPRECATION")
    fun showIncomingCall(
        context: Context,
        callerId: String,
        callerName: String,
        callType: String,
        callId: String,
        loop: Boolean,
    ) {
        // Each of the three intents applies this lambda first, so answer and reject carry the same
        // caller_id and call_id as the full-screen intent.
        val ids: Intent.() -> Unit = { putExtra("caller_id", callerId); putExtra("call_id", callId) }
        val fullScreen = mainActivityIntent(context, 1) { ids(); putExtra("incoming_call", true) }
        // Any callType other than "video" reads as audio. The same PendingIntent serves as both
        // the content intent and the full-screen intent.
        val notification = notificationBuilder(
            context, "incoming_call", "Appels entrants", NotificationManager.IMPORTANCE_HIGH)
            .setContentTitle(callerName)
            .setContentText(if (callType == "video") "Appel vidéo entrant" else "Appel audio entrant")
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(Notification.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(fullScreen)
            .setFullScreenIntent(fullScreen, true)
            .addAction(R.drawable.splash_logo, "Répondre",
                mainActivityIntent(context, 2) { ids(); putExtra("call_action", "answer") })
            .addAction(R.drawable.background, "Refuser",
                mainActivityIntent(context, 3) { ids(); putExtra("call_action", "reject") })
            .build()
        // En boucle : le son se répète jusqu'à ce que l'utilisateur agisse.
        if (loop) notification.flags = notification.flags or Notification.FLAG_INSISTENT
        // Posting again under the same id replaces a ringing call notification instead of adding a
        // second one.
        notificationManager(context).notify(NOTIFICATION_ID, notification)
    }

    fun cancelIncomingCall(context: Context) {
        notificationManager(context).cancel(NOTIFICATION_ID)
    }
}

internal fun notificationManager(context: Context) =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

// Notification au titre "birhic", sur un canal créé à la demande (API 26 et plus).
internal fun notificationBuilder(context: Context, channelId: String, channelName: String, importance: Int) =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The platform accepts recreating an existing channel id, so every build can call this
        // before constructing the builder.
        notificationManager(context)
            .createNotificationChannel(NotificationChannel(channelId, channelName, importance))
        Notification.Builder(context, channelId)
    } else {
        @Suppress("DEPRECATION") Notification.Builder(context)
    }.setSmallIcon(R.drawable.ic_launcher_foreground).setContentTitle("birhic")

// PendingIntent immuable qui ouvre MainActivity avec les extras donnés. Chaque usage a son propre
// requestCode, sinon FLAG_UPDATE_CURRENT remplacerait les extras d'un autre.
internal fun mainActivityIntent(context: Context, requestCode: Int, extras: Intent.() -> Unit = {}): PendingIntent =
    PendingIntent.getActivity(
        context, requestCode,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply(extras),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
