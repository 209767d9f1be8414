package com.selnedor.birhic

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

// Service de premier plan qui garde l'application active pendant un appel.
class CallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService exige startForeground sans délai.
        startForeground(302, notificationBuilder(
            this, "call_service", "Appel en cours", NotificationManager.IMPORTANCE_LOW)
            .setContentText("Appel en cours")
            .setOngoing(true)
            .setContentIntent(mainActivityIntent(this, 5))
            .build())
        return START_NOT_STICKY
    }
}
