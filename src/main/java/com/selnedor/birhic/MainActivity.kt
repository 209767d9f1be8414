package com.selnedor.birhic

import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Rational
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    private var navChannel: MethodChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing 0, 0 turns off the window animation for this launch.
        overridePendingTransition(0, 0)
        // Si lancé depuis un appel entrant, afficher sur l'écran de verrouillage.
        applyCallWindowFlagsIfNeeded(intent)
        // Capturer l'action d'appel (answer/reject depuis la notification).
        handleCallActionIntent(intent)
        // Détecter un lancement depuis une notification de message.
        if (intent?.getBooleanExtra("from_msg_notif", false) == true) launchedFromMsgNotif = true
    }

    // Nouvel intent reçu par l'instance existante.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        applyCallWindowFlagsIfNeeded(intent)
        handleCallActionIntent(intent)
        if (intent.getBooleanExtra("from_msg_notif", false)) launchedFromMsgNotif = true
    }

    // Lit l'extra "incoming_call" et ajuste les drapeaux de fenêtre en conséquence.
    private fun applyCallWindowFlagsIfNeeded(intent: Intent?) {
        if (intent?.getBooleanExtra("incoming_call", false) == true) {
            // Drapeaux requis pour afficher au-dessus du keyguard
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // On API 27 and later the activity methods are used as well. The window flags
                // below are added on every version.
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            }
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            )
        }
    }

    // Extrait le call action depuis l'intent et le transmet à Dart.
    private fun handleCallActionIntent(intent: Intent?) {
        // The explicit "call_action" extra wins over the boolean extras, and "answer_call" is
        // checked before "reject_call". With none of them set, the method returns before anything
        // is stored or cancelled.
        val action = intent?.getStringExtra("call_action")
            ?: when {
                intent != null && intent.getBooleanExtra("answer_call", false) -> "answer"
                intent != null && intent.getBooleanExtra("reject_call",  false) -> "reject"
                else -> return
            }
        // Stocker dans un champ volatile : lisible par Flutter même si le canal n'est pas encore prêt.
        pendingCallAction = action
        // Persister aussi dans SharedPreferences (survit à un kill de processus).
        getSharedPreferences("irf", Context.MODE_PRIVATE)
            .edit().putString("pending_call_action", action).commit()
        // commit() writes synchronously, so the action is on disk before this method goes on. It
        // stays stored until "get_pending_call_action" reads and clears it.
        try {
            // Annuler la notification immédiatement depuis cette MainActivity
            if (action == "answer" || action == "reject") {
                CallNotificationManager.cancelIncomingCall(this)
            }
            // When irfChannel is still null, nothing is sent and Dart has to fetch the action
            // through "get_pending_call_action". A sent action is also still stored, so Dart may
            // get it both ways.
            irfChannel?.invokeMethod("call_action", action)
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "handleCallActionIntent error: ${e.message}", e)
        }
    }

    // Back closes Flutter screens normally. At root: move the task to the background.
    @Deprecated("Required override for pre-API-33 back handling")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Before configureFlutterEngine has run there is no nav channel, so back sends the task to
        // the background instead of finishing the activity.
        val nav = navChannel ?: run { moveTaskToBack(true); return }
        nav.invokeMethod("canPop", null, object : MethodChannel.Result {
            override fun success(result: Any?) {
                // Only a Boolean true pops a Flutter route. False, null, a non-Boolean, an error
                // or a missing handler all move the task to the background.
                if (result as? Boolean ?: false) nav.invokeMethod("pop", null)
                else moveTaskToBack(true)
            }
            override fun error(code: String, message: String?, details: Any?) { moveTaskToBack(true) }
            override fun notImplemented() { moveTaskToBack(true) }
        })
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        navChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.selnedor.birhic/nav",
        )

        val activity = this

        // ── Channel système : répertoires de l'application et version du SDK ──
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.selnedor.birhic/system",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "nativeLibDir" -> result.success(activity.applicationInfo.nativeLibraryDir)
                "filesDir"     -> result.success(activity.filesDir.absolutePath)
                "codeCacheDir" -> result.success(activity.codeCacheDir.absolutePath)
                "sdkVersion"   -> result.success(Build.VERSION.SDK_INT)
                else           -> result.notImplemented()
            }
        }

        // ── Channel appels : affichage / annulation de la notification d'appel entrant ──
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.selnedor.birhic/call",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "showIncomingCall" -> {
                    // Missing arguments fall back to defaults and never fail the call. caller_id
                    // and call_id become empty strings, the name "birhic" and the type "video".
                    val callerId   = call.argument<String>("caller_id")   ?: ""
                    val callerName = call.argument<String>("caller_name") ?: "birhic"
                    val callType   = call.argument<String>("call_type")   ?: "video"
                    val callId     = call.argument<String>("call_id")     ?: ""
                    val loop       = call.argument<Boolean>("loop")       ?: false
                    CallNotificationManager.showIncomingCall(
                        activity, callerId, callerName, callType, callId, loop)
                    result.success(null)
                }
                "cancelIncomingCall" -> {
                    CallNotificationManager.cancelIncomingCall(activity)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // ── Channel sonnerie : MediaPlayer en boucle avec l'usage "sonnerie" ──
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.selnedor.birhic/ringtone",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "play" -> {
                    val name = call.argument<String>("name") ?: ""
                    // Arrêter toute sonnerie précédente.
                    ringtonePlayer?.let { it.stop(); it.release() }
                    ringtonePlayer = null
                    // Résoudre l'URI depuis le titre dans le catalogue système, sonnerie par défaut sinon.
                    val uri = findRingtoneUri(name)
                        ?: android.media.RingtoneManager.getDefaultUri(
                            android.media.RingtoneManager.TYPE_RINGTONE)
                    val mp = android.media.MediaPlayer()
                    try {
                        mp.setAudioAttributes(
                            android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                        mp.setDataSource(activity.applicationContext, uri)
                        mp.isLooping = true
                        // prepare() is synchronous. If any step throws, the player is released,
                        // ringtonePlayer stays null and Dart gets "RINGTONE_ERR".
                        mp.prepare()
                        mp.start()
                        ringtonePlayer = mp
                        result.success(null)
                    } catch (e: Exception) {
                        mp.release()
                        result.error("RINGTONE_ERR", e.message, null)
                    }
                }
                "stop" -> {
                    ringtonePlayer?.let { it.stop(); it.release() }
                    ringtonePlayer = null
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // ── Channel Picture-in-Picture ──
        // Flutter appelle "setActive" quand un appel commence / se termine.
        // Flutter appelle "enter"     pour déclencher le PiP manuellement.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.selnedor.birhic/pip",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "setActive" -> {
                    // Any argument that is not a Boolean counts as false, which turns automatic
                    // and manual PiP off.
                    callActive = call.arguments as? Boolean ?: false
                    result.success(null)
                }
                "enter" -> {
                    // With no active call, or below API 26, this does nothing but still reports
                    // success. The 9:16 ratio gives a portrait window.
                    if (callActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            val params = PictureInPictureParams.Builder()
                                .setAspectRatio(Rational(9, 16))
                                .build()
                            activity.enterPictureInPictureMode(params)
                        } catch (e: Exception) { /* non supporté sur cet appareil */ }
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // ── Channel service d'appel (CallService) ──
        // Flutter appelle "start" au début de l'appel, "stop" à la fin.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.selnedor.birhic/callsvc",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    val intent = Intent(activity, CallService::class.java)
                    // From API 26 a background start must go through startForegroundService, and
                    // the service is then required to call startForeground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent)
                    } else {
                        activity.startService(intent)
                    }
                    result.success(null)
                }
                "stop" -> {
                    activity.stopService(Intent(activity, CallService::class.java))
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        irfChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.selnedor.birhic/irf",
        )
        irfChannel!!.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // A missing endpoint or topic is reported as an "ARGS" error, and the service
                    // is not started.
                    val endpoint = call.argument<String>("endpoint") ?: run {
                        result.error("ARGS", "missing endpoint", null); return@setMethodCallHandler
                    }
                    val topic = call.argument<String>("topic") ?: run {
                        result.error("ARGS", "missing topic", null); return@setMethodCallHandler
                    }
                    val intent = Intent(activity, IrfClient::class.java).apply {
                        putExtra("endpoint", endpoint)
                        putExtra("topic", topic)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent)
                    } else {
                        activity.startService(intent)
                    }
                    result.success(null)
                }
                "stop" -> {
                    activity.stopService(Intent(activity, IrfClient::class.java))
                    result.success(null)
                }
                // Lit et remet à zéro le flag de lancement depuis une notification de message.
                "get_launch_from_msg_notif" -> {
                    // Read and clear happen together, so a single notification tap is reported to
                    // Dart only once.
                    val was = launchedFromMsgNotif
                    launchedFromMsgNotif = false
                    result.success(was)
                }
                "cancelMessageNotification" -> {
                    val nm = activity.getSystemService(
                        Context.NOTIFICATION_SERVICE,
                    ) as android.app.NotificationManager
                    // Only the notification with id 301 is cancelled. Other message notifications
                    // are left in place.
                    nm.cancel(301)
                    result.success(null)
                }
                "get_pending_call_action" -> {
                    val prefs = activity.getSharedPreferences(
                        "irf", Context.MODE_PRIVATE
                    )
                    // Champ volatile d'abord, SharedPreferences en fallback
                    val action = pendingCallAction
                        ?: prefs.getString("pending_call_action", null)
                    // Effacer aussitôt les deux stockages
                    pendingCallAction = null
                    // Both stores are cleared on every read, so each action is handed to Dart at
                    // most once. apply() here is asynchronous, unlike the commit() used when
                    // storing.
                    prefs.edit().remove("pending_call_action").apply()
                    result.success(action)
                }
                else -> result.notImplemented()
            }
        }

        // Receive IRF wake / call broadcasts and forward them to Flutter.
        irfReceiver = object : BroadcastReceiver() {
            // IRF_WAKE and IRF_CALL both reach Dart as the same "irf_wake" call, with no
            // arguments.
            override fun onReceive(ctx: Context, intent: Intent) {
                irfChannel?.invokeMethod("irf_wake", null)
            }
        }
        val filter = IntentFilter("com.selnedor.birhic.IRF_WAKE").apply {
            addAction("com.selnedor.birhic.IRF_CALL")
        }
        // From API 33 the receiver is registered as not exported, so only broadcasts from this
        // app's own uid reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(irfReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(irfReceiver, filter)
        }
    }

    private var irfChannel: MethodChannel? = null
    private var irfReceiver: BroadcastReceiver? = null

    override fun onResume() {
        super.onResume()
        // IrfClient is told the app is in the foreground only between onResume and onPause.
        IrfClient.setAppInForeground(true)
    }

    override fun onPause() {
        super.onPause()
        IrfClient.setAppInForeground(false)
    }

    // Entrée en mode PiP automatique quand l'utilisateur quitte l'app pendant un appel.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Same rule as the "enter" call: PiP only during an active call, on API 26 or later.
        // Errors are swallowed, so leaving the app never fails because of PiP.
        if (callActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(9, 16))
                    .build()
                enterPictureInPictureMode(params)
            } catch (e: Exception) { /* non supporté sur cet appareil */ }
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: android.content.res.Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }

    private var ringtonePlayer: android.media.MediaPlayer? = null

    override fun onDestroy() {
        // The receiver registered in configureFlutterEngine and any ringtone still playing are
        // both released before the activity is destroyed.
        irfReceiver?.let { unregisterReceiver(it) }
        ringtonePlayer?.let { it.stop(); it.release() }
        ringtonePlayer = null
        super.onDestroy()
    }

    // Résout une URI de sonnerie depuis son titre dans le catalogue système (sans tenir compte de la casse).
    // Retourne null si la sonnerie n'est pas trouvée dans le catalogue système.
    private fun findRingtoneUri(name: String): android.net.Uri? {
        return try {
            // Built on the application context, so the activity doesn't manage the cursor closed below.
            val rm = android.media.RingtoneManager(applicationContext).apply {
                setType(android.media.RingtoneManager.TYPE_RINGTONE)
            }
            val cursor = rm.cursor
            try {
                // Titles are compared case-insensitively and the first match wins. No match, or
                // any exception, gives null, and the caller then falls back to the default
                // ringtone.
                while (cursor.moveToNext()) {
                    if (cursor.getString(android.media.RingtoneManager.TITLE_COLUMN_INDEX)
                            .equals(name, ignoreCase = true)) {
                        return rm.getRingtoneUri(cursor.position)
                    }
                }
            } finally {
                cursor.close()
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * These fields belong to the class, not the instance. They outlive activity recreation but not
     * the process, which is why the call action is also saved to SharedPreferences.
     */
    companion object {
        // Vrai quand un appel est en cours (positionné par Flutter via "setActive").
        // Contrôle le déclenchement du PiP.
        @Volatile var callActive: Boolean = false

        // Stockage en mémoire pour call_action.
        @Volatile var pendingCallAction: String? = null

        // Vrai quand MainActivity a été lancée par un tap sur une notification de message.
        // Lu et remis à zéro par le MethodChannel "get_launch_from_msg_notif".
        @Volatile var launchedFromMsgNotif: Boolean = false
    }
}
