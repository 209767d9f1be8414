package com.selnedor.birhic

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The start: launches MainActivity as Android would, then makes the Dart app's start-up calls
// and prints each answer. Run by `mvn -q test -Dtest=StartApp`.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launch().get()
        for ((channel, method) in listOf("system" to "sdkVersion", "system" to "filesDir",
                "irf" to "get_pending_call_action", "irf" to "get_launch_from_msg_notif")) {
            println("$channel $method -> ${activity.dart(channel, method)}")
        }
    }
}
