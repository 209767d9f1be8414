package com.selnedor.birhic

import android.content.Intent
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

// Launches MainActivity as Android does from the launcher, with the given extras.
fun launch(extras: Intent.() -> Unit = {}): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).apply(extras)).setup()

private fun MainActivity.channel(name: String) =
    MethodChannel(flutterEngine.dartExecutor.dartMessenger, "com.selnedor.birhic/$name")

// Plays a call of the Dart app and gives what Dart gets back: the value, "error CODE" or "notImplemented".
fun MainActivity.dart(channel: String, method: String, arguments: Any? = null): Any? {
    var answer: Any? = "no answer"
    channel(channel).invokeMethod(method, arguments, object : MethodChannel.Result {
        override fun success(result: Any?) { answer = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
        override fun notImplemented() { answer = "notImplemented" }
    })
    return answer
}

// Sets the Dart app's handler of a channel; each call it gets is recorded as "method arguments".
fun MainActivity.dartHandler(channel: String, answer: (MethodChannel.Result) -> Unit = { it.success(null) }) =
    mutableListOf<String>().also { calls ->
        channel(channel).setMethodCallHandler { call, result -> calls += "${call.method} ${call.arguments}"; answer(result) }
    }
