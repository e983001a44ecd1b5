/*
 * Gives every test the same fresh start, even though the JVM and its static state are shared
 * across tests. Before each test it clears the singletons, ad caches, queues and listener lists
 * the last test left behind, routes Dart-bound messages into toDart, and sets the wall clock to
 * 10:00. Only then does it create the app and apply empty Remote Config defaults. The helpers act
 * as Android would: they move the shared clock, broadcast unlock and screen events, deliver
 * scheduled alarms, click notification views and launch the activities and services the app
 * started. Most helpers idle the main looper afterwards, so assertions see the posted work already
 * done.
 */
package net.obnolin.hydro

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import app.ads.AdEventBridge
import app.ads.AdManager
import app.ads.AppOpenAdManager
import app.ads.InterstitialAdManager
import app.ads.NativeAdManager
import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import start.Start

/**
 * The tests' base: the app as the manifest starts it, with the process-wide state of the previous test
 * cleared (Robolectric keeps one class loader for the tests) and Firebase's events heard as the start hears them.
 * Each test starts at 2026-12-16 10:00 on the clock of start/clock.c (pom.xml).
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [Start.FirebaseProbe::class, Start.PhoneNotificationManager::class, Start.PhoneKeyguardManager::class,
        Start.PreferencesWrittenAtOnce::class],
    instrumentedPackages = ["com.google.firebase.analytics"]
)
/**
 * With lazy loading the Application is created on the first read of app, which freshProcess delays
 * until the reset and the clock are in place.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class AppTest {
    /**
     * Casting here makes a test fail at once if the manifest starts any class other than MainApp.
     */
    val app get() = RuntimeEnvironment.getApplication() as MainApp
    /**
     * Each entry reads "channel method args"; RoutingTest compares the whole list, so it must hold
     * only this test's messages.
     */
    val toDart = mutableListOf<String>()

    @Before
    fun freshProcess() {
        // Each pair names a class and one of its static fields; setting the field to null drops
        // the instance a previous test created.
        for ((cls, field) in singletons) cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        // These maps and lists outlive a test because they hang off static holders, so ads loaded,
        // revenue and failure counts from one test would leak into the next.
        listOf(AppOpenAdManager.adsByUnitId, AppOpenAdManager.revenueByUnitId, InterstitialAdManager.adsByUnitId,
            InterstitialAdManager.revenueByUnitId, InterstitialAdManager.failureCounts, NativeAdManager.instance.loaders,
            NativeAdManager.instance.loadedAds, NativeAdManager.instance.pendingAdViews).forEach { it.clear() }
        AppOpenAdManager.cancelRetry()
        // The reminder queue's waiting list and the pending user-present list are private, so
        // reflection reaches them; unlock tests depend on both starting empty.
        listOf(queue.ReminderQueue.getInstance() to "waiting", presence.PendingUserPresent to "pending").forEach { (o, f) ->
            (o.javaClass.getDeclaredField(f).apply { isAccessible = true }.get(o) as MutableList<*>).clear()
        }
        // Resets the push source tag to DART.
        push.PushSource.setTag(push.PushSource.DART)
        (AdEventBridge::class.java.getDeclaredField("bridges").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        // Tests check recorded analytics as "firebase <name>" strings in Start.events, so it must
        // start empty.
        Start.events.clear()
        // Replaces sending to Dart with a recorder, so code that calls into Dart needs no running
        // Dart side.
        BinaryMessenger.dart = { channel, method, args -> toDart += "$channel $method $args" }
        // AppsFlyer's threads fail here on code it loads on a phone. Set before the app starts, this handler is
        // the one AppLovin's handler hands such failures to, instead of ending the JVM.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        // The clock is set before the app is created, so anything the app reads or schedules at
        // startup uses 10:00.
        setClock("2026-12-16T10:00")
        // Reading the property is what creates the Application under lazy loading.
        app
        // Empty defaults, so a value a previous test set does not linger.
        config()
    }

    /** Sets the app's wall clock to a local time such as 2026-12-16T10:00. */
    fun setClock(time: String) {
        // The time is parsed in the JVM's default time zone, the same zone SimpleDateFormat in
        // at() formats with, so a time set here reads back unchanged.
        val millis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT).parse(time)!!.time
        // The stored long is moved by target minus the current reading. For example, if the clock
        // now reads 09:00 and the target is 10:00, 3,600,000 is added.
        clock.putLong(0, clock.getLong(0) + millis - System.currentTimeMillis())
    }

    /**
     * Runs everything already due on the main looper without moving the looper's time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Remote Config values, as the server would give them. */
    fun config(vararg values: Pair<String, String>) {
        // Each call replaces the whole default map, which is why tests repeat keys they still
        // need. The loop idles the main looper until the task reports completion.
        val task = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(*values))
        while (!task.isComplete) idle()
    }

    /** Lets seconds pass on the wall clock and the main looper, as after an unlock. */
    fun passSeconds(seconds: Long) {
        // The wall clock and the looper advance by the same amount; passSeconds(3) adds 3000 ms to
        // the stored long.
        clock.putLong(0, clock.getLong(0) + seconds * 1000)
        // Work posted with a delay up to that many seconds runs now, which is how the wait after
        // an unlock is reached.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, java.util.concurrent.TimeUnit.SECONDS)
    }

    /** The user unlocks the phone. */
    fun unlock() {
        // Sends ACTION_USER_PRESENT and then idles so its receivers run.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle()
    }

    /** The alarm's time as "dd HH:mm". */
    fun at(action: String) = alarm(action)?.let { SimpleDateFormat("dd HH:mm", Locale.ROOT).format(it.triggerAtTime) }

    /** Taps a view of a notification's custom view. */
    fun tap(n: Notification, viewId: Int) {
        // The notification's custom view is inflated with a handler that catches the PendingIntent
        // a click would send. If the view has none, clicked stays null and sent() fails the test.
        var clicked: PendingIntent? = null
        @Suppress("DEPRECATION")
        n.contentView.apply(app, FrameLayout(app), android.widget.RemoteViews.InteractionHandler { _, pi, _ -> clicked = pi; true })
            .findViewById<android.view.View>(viewId).performClick()
        sent(clicked)
    }

    /**
     * Builds MainActivity from a copy of the Intent and takes it through setup to the resumed
     * state.
     */
    fun launchMain(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent(intent)).setup()

    /**
     * The returned result carries the channel call's status and value; idling afterwards lets any
     * work the call posted finish.
     */
    fun call(activity: MainActivity, channel: String, method: String, args: Map<String, Any?>? = null) =
        activity.flutterEngine!!.dartExecutor.callFromDart(channel, method, args).also { idle() }

    /**
     * Sorted by trigger time, so when several alarms share an action, alarm() picks the earliest.
     */
    fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.sortedBy { it.triggerAtTime }

    /** The alarm of that action, or null. */
    fun alarm(action: String) = alarms().firstOrNull { shadowOf(it.operation).savedIntent.action == action }

    /** Delivers the alarm of that action as AlarmManager would. */
    fun fire(action: String) {
        // The !! fails the test when no alarm of that action is scheduled.
        val alarm = alarm(action)!!
        // Cancels before sending, so the fired alarm leaves the schedule as a delivered one-shot
        // alarm does, and any alarm the receiver sets next is the one at() reports.
        app.getSystemService(AlarmManager::class.java).cancel(alarm.operation!!)
        alarm.operation!!.send()
        idle()
    }

    /**
     * Tests use this directly for cancelAll and for reading channels.
     */
    fun notifications(): NotificationManager = app.getSystemService(NotificationManager::class.java)

    /**
     * Null when the id was never posted or has been cancelled.
     */
    fun notification(id: Int): Notification? = shadowOf(notifications()).getNotification(id)

    /** The texts of a notification's custom view, by view id name. */
    fun viewTexts(n: Notification): Map<String, String> {
        // Inflates the notification's custom view with no click handler, only to read its texts.
        @Suppress("DEPRECATION")
        val root = n.contentView.apply(app, FrameLayout(app))
        val texts = mutableMapOf<String, String>()
        fun walk(v: android.view.View) {
            // Stops at a hidden view and skips its whole subtree, so buttons a layout hides drop
            // out of the map.
            if (v.visibility != android.view.View.VISIBLE) return
            // Views without an id are skipped. Keys are resource entry names such as
            // notification_title.
            if (v is TextView && v.id > 0) texts[app.resources.getResourceEntryName(v.id)] = v.text.toString()
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(root)
        return texts
    }

    /** Runs the services the app started, as Android would. */
    fun runStartedServices() = generateSequence { shadowOf(app).nextStartedService }.forEach {
        // Takes each started-service Intent until none is left, builds the service named by its
        // component, and runs onStartCommand with flags 0 and start id 1.
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(it.component!!.className) as Class<android.app.Service>, it).create().startCommand(0, 1)
    }

    /** The activities the app started, oldest first. */
    fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /**
     * Fails the test on a null PendingIntent; otherwise sends it and idles.
     */
    fun sent(pi: PendingIntent?) = pi!!.send().also { idle() }

    private companion object {
        /**
         * Maps eight bytes, in native byte order, of the file named by the HYDRO_CLOCK environment
         * variable; within this code only setClock and passSeconds write the long at offset 0.
         */
        val clock = FileChannel.open(Path.of(System.getenv("HYDRO_CLOCK")), READ, WRITE)
            .map(FileChannel.MapMode.READ_WRITE, 0, 8).order(ByteOrder.nativeOrder())
        /**
         * The static fields freshProcess nulls. AlarmReceiver has two entries because both
         * screenOffReceiver and userPresentReceiver are reset.
         */
        val singletons = listOf(
            alarm.ReminderPrefs::class.java to "INSTANCE",
            alarm.BillingManager::class.java to "instance",
            net.obnolin.hydro.reminder.WaterReminderPlugin::class.java to "instance",
            net.obnolin.hydro.reminder.ReminderScreenPlugin::class.java to "instance",
            net.obnolin.hydro.shortcut.ShortcutMethodPlugin::class.java to "instance",
            AdManager::class.java to "instance",
            net.obnolin.hydro.reminder.AlarmReceiver::class.java to "screenOffReceiver",
            net.obnolin.hydro.reminder.AlarmReceiver::class.java to "userPresentReceiver",
        )
    }
}
