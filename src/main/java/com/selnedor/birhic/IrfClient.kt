/*
 * Keeps one background thread reading a long-lived HTTP/1.0 response, and turns each JSON line
 * into a broadcast and, outside the foreground, into a notification. onStartCommand goes
 * foreground, stops any earlier reader, then starts a daemon thread. That thread connects, skips
 * the headers, feeds lines to onEvent, and pauses RECONNECT_DELAY_MS after any end or error before
 * it retries. Restarts and onDestroy share stopReader, which interrupts the thread and closes its
 * socket to unblock a pending read. appInForeground sits in the companion so that callers can set
 * it without a service instance.
 */
package com.selnedor.birhic

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.net.Socket
import java.net.URL
import javax.net.SocketFactory
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread

// Client IRF : lit les événements du serveur IRF (une ligne JSON chacun) et les transmet à
// l'application, par broadcast et, hors premier plan, par notification.
class IrfClient : Service() {

    @Volatile private var reader: Thread? = null
    /**
     * Volatile because the reader thread assigns the socket while stopReader reads it from the
     * main thread.
     */
    @Volatile private var socket: Socket? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(303, notificationBuilder(
            this, "irf", "Connexion", NotificationManager.IMPORTANCE_LOW)
            .setContentText("En attente de messages")
            .setOngoing(true)
            .build())
        val url = "${intent?.getStringExtra("endpoint")}/${intent?.getStringExtra("topic")}"
        stopReader()
        // Un seul lecteur ; il se reconnecte après une courte pause jusqu'à l'arrêt du service.
        reader = thread(isDaemon = true, name = "irf") {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    val u = URL(url)
                    val sockets = if (u.protocol == "https") SSLSocketFactory.getDefault() else SocketFactory.getDefault()
                    sockets.createSocket(u.host, if (u.port < 0) u.defaultPort else u.port).use { s ->
                        socket = s
                        // En HTTP/1.0 le serveur envoie le corps tel quel, sans découpage. Après les
                        // en-têtes (jusqu'à la ligne vide), chaque ligne est un événement.
                        s.getOutputStream().write("GET ${u.path} HTTP/1.0\r\nHost: ${u.host}\r\n\r\n".toByteArray())
                        // Checked after the request is written, so a stop that arrives during
                        // connect does not start a blocking read. Closing the socket ends a read
                        // that is already under way with an exception.
                        if (!Thread.currentThread().isInterrupted) {
                            // dropWhile skips the header lines but keeps the first blank line.
                            // That blank line reaches onEvent, fails JSON parsing and is ignored.
                            s.getInputStream().bufferedReader().lineSequence().dropWhile { it.isNotEmpty() }.forEach(::onEvent)
                        }
                    }
                } catch (e: Exception) {
                    Log.w("IrfClient", "connexion IRF : ${e.message}")
                }
                try { Thread.sleep(RECONNECT_DELAY_MS) } catch (e: InterruptedException) { break }
            }
        }
        // If the process is killed, the system restarts the service with the same intent, so
        // endpoint and topic are available again.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        stopReader()
        super.onDestroy()
    }

    private fun stopReader() {
        reader?.interrupt()
        socket?.close()
        reader = null
    }

    private fun onEvent(line: String) {
        val event = try { JSONObject(line) } catch (e: JSONException) { return }
        // Every parsed line is broadcast inside the package. Only type "call" selects IRF_CALL;
        // any other type, or a missing one, selects IRF_WAKE.
        val isCall = event.optString("type") == "call"
        sendBroadcast(Intent(
            if (isCall) "com.selnedor.birhic.IRF_CALL" else "com.selnedor.birhic.IRF_WAKE",
        ).setPackage(packageName))
        // Au premier plan, Dart reçoit le broadcast et s'en charge.
        if (appInForeground) return
        if (isCall) {
            CallNotificationManager.showIncomingCall(
                this,
                event.optString("caller_id", ""),
                event.optString("caller_name", "birhic"),
                event.optString("call_type", "video"),
                event.optString("call_id", ""),
                true,
            )
        } else {
            notificationManager(this).notify(301, notificationBuilder(
                this, "messages", "Messages", NotificationManager.IMPORTANCE_HIGH)
                .setContentText(event.optString("body"))
                .setAutoCancel(true)
                .setContentIntent(mainActivityIntent(this, 4) { putExtra("from_msg_notif", true) })
                .build())
        }
    }

    companion object {
        private const val RECONNECT_DELAY_MS = 2000L

        @Volatile private var appInForeground = false

        fun setAppInForeground(inForeground: Boolean) {
            appInForeground = inForeground
        }
    }
}
