/*
 * Robolectric tests that make the Dart side's calls through the dart helpers and check the
 * notifications and services the platform side produces. The IRF test runs a real IrfServer on a
 * free local port against a real IrfClient thread. publish and await poll with a 10-second limit
 * and idle the main looper on each turn, so broadcasts sent from the reader thread get delivered.
 */
package com.selnedor.birhic

import android.app.Notification
import android.content.Intent
import android.os.Looper
import irf.IrfServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CallAndIrfServicesTest {

    private fun MainActivity.notification(id: Int) = shadowOf(notificationManager(this)).getNotification(id)
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()
    private fun Notification.Action.intent() = shadowOf(actionIntent).savedIntent

    @Test
    fun incomingCallNotificationAnswersThroughMainActivity() {
        val controller = launch()
        val activity = controller.get()
        assertNull(activity.dart("call", "showIncomingCall", mapOf("caller_id" to "c1", "caller_name" to "Alice",
            "call_type" to "audio", "call_id" to "k9", "loop" to true)))
        val shown = activity.notification(300)
        assertEquals("Alice", shown.text(Notification.EXTRA_TITLE))
        assertEquals("Appel audio entrant", shown.text(Notification.EXTRA_TEXT))
        assertEquals(Notification.CATEGORY_CALL, shown.category)
        assertEquals(Notification.FLAG_INSISTENT, shown.flags and Notification.FLAG_INSISTENT)
        assertTrue(shadowOf(shown.fullScreenIntent).savedIntent.getBooleanExtra("incoming_call", false))
        // The action order is answer then reject, following the addAction calls. Both actions
        // share call_id through the common extras.
        assertEquals(listOf("answer", "reject"), shown.actions.map { it.intent().getStringExtra("call_action") })
        assertEquals("k9", shown.actions[1].intent().getStringExtra("call_id"))
        val irf = activity.dartHandler("irf")
        // Handing the answer action's intent to the running activity must forward it to the Dart
        // handler once, remove notification 300 and keep the action for get_pending_call_action.
        controller.newIntent(shown.actions[0].intent())
        assertEquals(listOf("call_action answer"), irf)
        assertNull(activity.notification(300))
        assertEquals("answer", activity.dart("irf", "get_pending_call_action"))
        // Missing arguments take the channel's defaults; cancelIncomingCall removes the notification.
        activity.dart("call", "showIncomingCall")
        val plain = activity.notification(300)
        assertEquals("birhic", plain.text(Notification.EXTRA_TITLE))
        assertEquals("Appel vidéo entrant", plain.text(Notification.EXTRA_TEXT))
        // Without loop the FLAG_INSISTENT bit stays 0, so the sound is not repeated.
        assertEquals(0, plain.flags and Notification.FLAG_INSISTENT)
        activity.dart("call", "cancelIncomingCall")
        assertNull(activity.notification(300))
    }

    @Test
    fun callServiceRunsInTheForegroundDuringACall() {
        val activity = launch().get()
        activity.dart("callsvc", "start")
        val started = shadowOf(activity).nextStartedService
        assertEquals(CallService::class.java.name, started.component?.className)
        // The recorded start intent is replayed into a real CallService so that its
        // startForeground notification, id 302, can be checked.
        val service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1)
        assertEquals("Appel en cours", activity.notification(302).text(Notification.EXTRA_TEXT))
        activity.dart("callsvc", "stop")
        assertEquals(started.component, shadowOf(activity).nextStoppedService.component)
        // Robolectric only records the stop request, so the service is destroyed here before
        // checking that 302 is gone.
        service.destroy()
        assertNull(activity.notification(302))
    }

    @Test
    fun irfEventsReachDartAndNotifyOutsideTheForeground() {
        val controller = launch()
        val activity = controller.get()
        // Each missing argument is rejected with code ARGS, and no service is started.
        assertEquals("error ARGS", activity.dart("irf", "start", mapOf("topic" to "t")))
        assertEquals("error ARGS", activity.dart("irf", "start", mapOf("endpoint" to "e")))
        assertNull(shadowOf(activity).nextStartedService)
        // Binding port 0 yields a free port, which is released at once so the server can take it
        // after the client is already retrying.
        val port = ServerSocket(0).use { it.localPort }
        activity.dart("irf", "start", mapOf("endpoint" to "http://127.0.0.1:$port", "topic" to "t"))
        val started = shadowOf(activity).nextStartedService
        assertEquals(IrfClient::class.java.name, started.component?.className)
        // The client starts before the server: it reconnects until the server is there.
        val client = Robolectric.buildService(IrfClient::class.java, started).create().startCommand(0, 1)
        val server = IrfServer.start(port)
        try {
            val irf = activity.dartHandler("irf")
            publish(port, """{"type":"message","body":"Salut"}""")
            publish(port, """{"type":"call","caller_name":"Bob"}""")
            await { irf.size == 2 }
            // In the foreground both events only broadcast: each reaches Dart as irf_wake on the
            // irf channel, and neither notification 301 nor 300 is posted.
            assertEquals(listOf("irf_wake null", "irf_wake null"), irf)
            assertNull(activity.notification(301) ?: activity.notification(300))
            // From here the app counts as in the background, so the same two events must now post
            // notification 301 and then 300.
            controller.pause()
            publish(port, """{"type":"message","body":"Salut"}""")
            await { activity.notification(301) != null }
            assertEquals("Salut", activity.notification(301).text(Notification.EXTRA_TEXT))
            assertTrue(shadowOf(activity.notification(301).contentIntent).savedIntent.getBooleanExtra("from_msg_notif", false))
            publish(port, """{"type":"call","caller_name":"Bob"}""")
            await { activity.notification(300) != null }
            assertEquals("Bob", activity.notification(300).text(Notification.EXTRA_TITLE))
            activity.dart("irf", "stop")
            assertEquals(started.component, shadowOf(activity).nextStoppedService.component)
        } finally {
            client.destroy()
            // The client is destroyed first, so stopReader closes its socket before the server
            // goes away.
            server.stop(0)
        }
    }

    // POSTs the event until the client's open GET gets it.
    private fun publish(port: Int, event: String) = await {
        // The loop repeats while the server answers "0"; any other reply body ends it.
        val post = URL("http://127.0.0.1:$port/t").openConnection() as HttpURLConnection
        post.doOutput = true
        post.outputStream.use { it.write(event.toByteArray()) }
        post.inputStream.bufferedReader().readText() != "0"
    }

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // The condition is checked before each sleep, so a condition that is already true
            // never waits, and a wait past the deadline fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
            // Idling the main looper runs the pending broadcasts and posted work that events from
            // the reader thread need in order to reach Dart.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
