/*
 * Robolectric tests of MainActivity driven through its method channels. Each test launches the
 * activity as the launcher would, then plays the Dart app's side with dart and dartHandler. Values
 * that must be handed over once are read twice, to check that the second read comes back cleared.
 * playRingtone registers media info for a URI before asking the ringtone channel to play, so the
 * shadow player can open it. Catalogue answers the ringtone title lookup.
 */
package com.selnedor.birhic

import android.app.Notification
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.WindowManager.LayoutParams.*
import android.webkit.TracingConfig
import androidx.transition.`ViewUtilsApi21$$ExternalSyntheticApiModelOutline1` as Api
import io.flutter.embedding.android.FlutterView
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchUsesTheProjectsResourcesAndReleasesOnDestroy() {
        val controller = launch()
        val activity = controller.get()
        // LaunchTheme gives the window its background.
        val background = TypedValue().also { activity.theme.resolveAttribute(android.R.attr.windowBackground, it, true) }
        assertEquals(R.drawable.launch_background, background.resourceId)
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        // Each of these must answer success with no value even when nothing is active, so they can
        // be called at any time.
        for ((channel, method) in listOf("call" to "cancelIncomingCall", "ringtone" to "stop", "pip" to "enter",
                "callsvc" to "stop", "irf" to "cancelMessageNotification")) {
            assertNull(activity.dart(channel, method))
        }
        val nav = activity.dartHandler("nav")
        // The default handler answers null to canPop, so back asks canPop once and sends no pop.
        activity.onBackPressed()
        assertEquals(listOf("canPop null"), nav)
        val app = shadowOf(activity.application)
        // Exactly one receiver covers both IRF actions while the activity lives, and destroy must
        // unregister it.
        assertTrue(app.registeredReceivers.single().intentFilter.let {
            it.hasAction("com.selnedor.birhic.IRF_WAKE") && it.hasAction("com.selnedor.birhic.IRF_CALL") })
        val player = playRingtone(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), "")
        controller.pause().stop().destroy()
        assertTrue(app.registeredReceivers.isEmpty())
        // Destroying the activity must release a ringtone that is still playing, leaving its
        // player in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun systemChannelGivesPlatformInfo() {
        val activity = launch().get()
        assertEquals(activity.applicationInfo.nativeLibraryDir, activity.dart("system", "nativeLibDir"))
        assertEquals(activity.filesDir.absolutePath, activity.dart("system", "filesDir"))
        assertEquals(activity.codeCacheDir.absolutePath, activity.dart("system", "codeCacheDir"))
        assertEquals(35, activity.dart("system", "sdkVersion"))
        // cacheDir is not a method of the system channel, so the call gets notImplemented.
        assertEquals("notImplemented", activity.dart("system", "cacheDir"))
    }

    @Test
    fun backPopsOnlyWhenDartCanPop() {
        val activity = launch().get()
        val nav = activity.dartHandler("nav") { it.success(true) }
        activity.onBackPressed()
        // A true canPop is followed by a pop call, and the task stays in front.
        assertEquals(listOf("canPop null", "pop null"), nav)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        // False, an error, no handler, or no engine yet: the task goes to the background.
        for (answer in listOf<((MethodChannel.Result) -> Unit)?>({ it.success(false) }, { it.error("NAV", null, null) }, null)) {
            val other = launch().get()
            if (answer != null) other.dartHandler("nav", answer)
            other.onBackPressed()
            assertTrue(shadowOf(other).isTaskMovedToBack)
        }
        // Built but never created, this activity has no engine, and back must still move the task
        // to the back.
        val early = Robolectric.buildActivity(MainActivity::class.java).get()
        early.onBackPressed()
        assertTrue(shadowOf(early).isTaskMovedToBack)
    }

    @Test
    fun incomingCallShowsOverTheLockScreen() {
        // All three window flags must be off after a plain launch and on once incoming_call
        // arrives, whether at launch or as a new intent.
        val flags = FLAG_SHOW_WHEN_LOCKED or FLAG_TURN_SCREEN_ON or FLAG_KEEP_SCREEN_ON
        val plain = launch()
        assertEquals(0, plain.get().window.attributes.flags and flags)
        plain.newIntent(Intent().putExtra("incoming_call", true))
        for (activity in listOf(plain.get(), launch { putExtra("incoming_call", true) }.get())) {
            assertEquals(flags, activity.window.attributes.flags and flags)
            assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        }
    }

    @Test
    fun callActionIsKeptAndHandedToDartOnce() {
        // On create Dart has no handler yet: it fetches the action. call_action wins over the booleans.
        val controller = launch { putExtra("call_action", "reject"); putExtra("answer_call", true) }
        val activity = controller.get()
        // The second read returns null because get_pending_call_action clears the action it hands
        // over.
        assertEquals("reject", activity.dart("irf", "get_pending_call_action"))
        assertNull(activity.dart("irf", "get_pending_call_action"))
        // answer_call wins over reject_call; the action is sent and kept in prefs "irf" too.
        val irf = activity.dartHandler("irf")
        // With answer_call and reject_call both set, the result is answer. The empty intent that
        // follows sends nothing, so Dart gets exactly one call.
        controller.newIntent(Intent().putExtra("answer_call", true).putExtra("reject_call", true))
        controller.newIntent(Intent())
        assertEquals(listOf("call_action answer"), irf)
        // Clearing the in-memory field shows that the action also survives in SharedPreferences,
        // where get_pending_call_action finds it and then clears it.
        MainActivity.pendingCallAction = null
        assertEquals("answer", activity.getSharedPreferences("irf", Context.MODE_PRIVATE).getString("pending_call_action", null))
        assertEquals("answer", activity.dart("irf", "get_pending_call_action"))
        assertNull(activity.dart("irf", "get_pending_call_action"))
    }

    @Test
    fun launchFromAMessageNotificationIsReportedOnce() {
        val controller = launch { putExtra("from_msg_notif", true) }
        val activity = controller.get()
        assertEquals(true, activity.dart("irf", "get_launch_from_msg_notif"))
        // The flag reads true once, then false, until another intent sets it again.
        assertEquals(false, activity.dart("irf", "get_launch_from_msg_notif"))
        controller.newIntent(Intent().putExtra("from_msg_notif", true))
        assertEquals(true, activity.dart("irf", "get_launch_from_msg_notif"))
        val notifications = notificationManager(activity)
        notifications.notify(301, Notification())
        notifications.notify(302, Notification())
        activity.dart("irf", "cancelMessageNotification")
        // cancelMessageNotification removes only id 301 and leaves 302 active.
        assertEquals(listOf(302), shadowOf(notifications).activeNotifications.map { it.id })
    }

    @Test
    fun ringtonePlaysTheCatalogueTitleOrTheDefault() {
        val activity = launch().get()
        // Id 7 matches the row Catalogue returns, and "AURORA" must find the "Aurora" title
        // regardless of case.
        val catalogue = Uri.parse("content://media/internal/audio/media/7")
        Robolectric.setupContentProvider(Catalogue::class.java, "media")
        val player = playRingtone(activity, catalogue, "AURORA")
        assertEquals(DataSource.toDataSource(activity, catalogue), shadowOf(player).dataSource)
        assertTrue(player.isLooping && player.isPlaying)
        // The catalogue's cursor is closed, so the activity must not requery it on restart.
        assertTrue(shadowOf(activity).managedCursors.isEmpty())
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, shadowOf(player).audioAttributes.usage)
        val default = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // A name missing from the catalogue falls back to the default ringtone, and starting it
        // ends the player that was still playing.
        val next = playRingtone(activity, default, "Nope")
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertEquals(DataSource.toDataSource(activity, default), shadowOf(next).dataSource)
        assertNull(activity.dart("ringtone", "stop"))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(next).state)
        // A sound the player can't open.
        ShadowMediaPlayer.resetStaticState()
        assertEquals("error RINGTONE_ERR", activity.dart("ringtone", "play", mapOf("name" to "Nope")))
    }

    @Test
    fun pictureInPictureOnlyDuringACall() {
        val controller = launch()
        val activity = controller.get()
        // Before setActive true, neither enter nor leaving the activity puts it in
        // picture-in-picture.
        activity.dart("pip", "enter")
        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
        activity.dart("pip", "setActive", true)
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        val other = launch().get()
        // callActive is kept on the companion, so this second activity already sees the active
        // call and enter switches it at once.
        other.dart("pip", "enter")
        assertTrue(other.isInPictureInPictureMode)
        // A non-boolean argument counts as inactive and clears callActive.
        activity.dart("pip", "setActive", "yes")
        assertFalse(MainActivity.callActive)
    }

    @Test
    fun apiWrappersMakeTheCallTheyWrap() {
        val activity = launch().get()
        // Each wrapper must pass its arguments through: the binder keeps its descriptor, the
        // builder keeps the tracing mode and the view keeps the autofill setting. The dispatcher
        // and the class loader's parent must be the activity's own.
        assertEquals("binder", Api.m("binder").interfaceDescriptor)
        assertEquals(TracingConfig.RECORD_CONTINUOUSLY,
            Api.m().setTracingMode(TracingConfig.RECORD_CONTINUOUSLY).build().tracingMode)
        val view = FlutterView(activity)
        Api.m(view, View.IMPORTANT_FOR_AUTOFILL_NO)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, view.importantForAutofill)
        assertEquals(activity.onBackInvokedDispatcher, Api.m(activity))
        assertEquals(activity.classLoader, Api.m("/none", activity.classLoader).parent)
        Api.noOp()
    }

    // Lets the player open the sound at uri, then plays name through the ringtone channel.
    private fun playRingtone(activity: MainActivity, uri: Uri, name: String): MediaPlayer {
        // Media info with a 1000 ms duration and no preparation delay lets the shadow player open
        // this data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
        var player: MediaPlayer? = null
        // The listener captures whichever MediaPlayer the activity creates for this play call.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        assertNull(activity.dart("ringtone", "play", mapOf("name" to name)))
        // Idling the main looper lets the queued preparation and start run before the player is
        // returned.
        shadowOf(Looper.getMainLooper()).idle()
        return player!!
    }

    // The phone's ringtone catalogue: one ringtone, "Aurora", id 7.
    class Catalogue : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { if (uri.toString().contains("internal")) addRow(arrayOf<Any>(7, "Aurora", "content://media/internal/audio/media", "aurora")) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
