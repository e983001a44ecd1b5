// The start (README): the app under Robolectric, with this file playing the phone, the Dart UI and the ad and
// attribution networks. It reads commands from standard input and prints what followed each.
package start

import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import app.ads.AdManager
import app.ads.AppOpenAdManager
import app.ads.InterstitialAdManager
import app.ads.NativeAdManager
import com.adjust.sdk.AdjustAttribution
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxError
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import net.obnolin.hydro.MainApp
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowKeyguardManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Runs Start under JUnit, so Robolectric builds the app; each failure's trace is printed, and the
 * exit code is 1 if anything failed.
 */
fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * A 360x800 dp xhdpi screen, four shadows of this file, and Firebase Analytics instrumented so
 * that FirebaseProbe can apply to it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h800dp-xhdpi",
    shadows = [Start.FirebaseProbe::class, Start.PhoneNotificationManager::class, Start.PhoneKeyguardManager::class,
        Start.PreferencesWrittenAtOnce::class],
    instrumentedPackages = ["com.google.firebase.analytics"]
)
/**
 * Native graphics let "shot" draw real pixels; the lazy application is created at its first access
 * in run().
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class Start {
    private lateinit var app: MainApp
    /**
     * The back stack in start order, with the last entry in front; startActivity and finish keep
     * it that way.
     */
    private val activities = mutableListOf<ActivityController<out Activity>>()
    /**
     * Running services by class name, so a second start of the same class reuses its controller.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * Every Remote Config default set so far; each "config" command sends the whole map again.
     */
    private val config = mutableMapOf<String, Any>()
    /**
     * How many ShadowLog lines were printed already, so each line is printed once.
     */
    private var logsShown = 0
    /**
     * Exception classes already reported by the default handler, so each kind is printed once.
     */
    private val backgroundErrors = mutableSetOf<String>()
    /**
     * Eight bytes of the file named by HYDRO_CLOCK, mapped read-write in native byte order, that
     * hold the clock offset; with the variable unset this is null.
     */
    private val clock = System.getenv("HYDRO_CLOCK")?.let {
        FileChannel.open(Path.of(it), READ, WRITE).map(FileChannel.MapMode.READ_WRITE, 0, 8).order(ByteOrder.nativeOrder())
    }
    /**
     * Minute-precision local time, used both to parse "time" arguments and to print times.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT)

    /**
     * The whole session is this one test: grant permissions, hook the uncaught-exception handler,
     * start MainActivity, then obey standard input line by line until it ends.
     */
    @Test
    fun run() {
        // What a phone grants at install, before the app starts
        permissions(true,
            "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK",
            "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.FOREGROUND_SERVICE"
        )
        // AppsFlyer's debug log, which a developer turns on to see its events
        com.appsflyer.AppsFlyerLib.getInstance().setDebugLog(true)
        // An SDK thread that dies here (AppsFlyer's, for code it loads on a phone) is reported, not the end of the
        // run: set before the app starts, this is the handler that AppLovin's hands such failures to
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            if (backgroundErrors.add(e.javaClass.name)) println("  background error in ${t.name}: ${e.javaClass.simpleName} (said once)")
        }
        // With the application loaded lazily, this first access creates it, so the permissions and
        // handler above are in place before it starts.
        app = InstrumentationRegistry.getInstrumentation().targetContext.applicationContext as MainApp
        // Every message the app sends to Dart is printed through this hook.
        BinaryMessenger.dart = { channel, method, args -> println("  to Dart: $channel $method $args") }
        println("clock ${format.format(Date())}; app ${app.javaClass.name} started")
        // An explicit MAIN intent starts the app the way a launcher does.
        startActivity(Intent(app, net.obnolin.hydro.MainActivity::class.java).setAction(Intent.ACTION_MAIN))
        settle()
        // The channels known to the engine of the frontmost Flutter activity, or null when there
        // is none.
        println("channels: " + flutterInFront()?.flutterEngine?.dartExecutor?.channels)
        // Blank lines and lines starting with # are skipped.
        System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            try {
                // At most four words, the fourth keeping its spaces, so a JSON argument may
                // contain them.
                command(line.split(Regex("\\s+"), limit = 4))
            } catch (e: Throwable) {
                println("  failed: $e")
                e.printStackTrace()
            }
            // settle runs after a failed command too, so work the command already queued still
            // happens.
            settle()
        }
    }

    /**
     * w[0] names what the phone, the Dart side or an SDK does next; an unknown word is only
     * reported.
     */
    private fun command(w: List<String>) {
        when (w[0]) {
            "call" -> {
                // "call channel method [json]" invokes the channel as Dart would and prints status
                // and value.
                val engine = flutterInFront()?.flutterEngine ?: return println("  no Flutter activity")
                // With no fourth word, args is null; otherwise the JSON is converted to the types
                // Dart's codec delivers.
                val args = w.getOrNull(3)?.let { dart(JSONTokener(it).nextValue()) }
                println("  -> " + engine.dartExecutor.callFromDart(w[1], w[2], args).let { "${it.status} ${it.value}" })
            }
            "time" -> setClock(format.parse(w[1])!!.time)
            "alarms" -> shadowOf(alarmManager()).scheduledAlarms.sortedBy { it.triggerAtTime }.forEach {
                // Lists the pending alarms, earliest first, with their action and request code.
                val pi = shadowOf(it.operation)
                println("  ${time(it.triggerAtTime)} ${pi.savedIntent.action} requestCode=${pi.requestCode}")
            }
            "fire" -> {
                // "fire" takes the earliest alarm, whether or not it is due yet.
                val alarm = shadowOf(alarmManager()).scheduledAlarms.minByOrNull { it.triggerAtTime } ?: return println("  no alarm")
                // The clock moves forward to the trigger time but never back, so firing an alarm
                // that is already past keeps the current time.
                if (alarm.triggerAtTime > System.currentTimeMillis()) setClock(alarm.triggerAtTime)
                val operation = alarm.operation!!
                // Cancelled before send(), so an alarm the receiver sets again with the same
                // PendingIntent stays scheduled.
                alarmManager().cancel(operation)
                println("  fired ${shadowOf(operation).savedIntent.action}")
                operation.send()
            }
            "screen" -> when (w.getOrNull(1)) {
                "off" -> {
                    // Screen off: not interactive and locked, the front activity paused and
                    // stopped, then the broadcast.
                    shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
                    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
                    activities.lastOrNull()?.pause()?.stop()
                    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
                }
                "on" -> {
                    // Screen on leaves the keyguard locked and the activity stopped; only "unlock"
                    // resumes it.
                    shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(true)
                    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
                }
                else -> printScreen()
            }
            "unlock" -> {
                shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(true)
                shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
                // The front activity resumes only if it is not finishing.
                activities.lastOrNull()?.takeIf { !it.get().isFinishing }?.start()?.resume()
                app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
            }
            "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
            "allow" -> {
                // "allow notifications on|off" switches notifications; any other name switches
                // USE_FULL_SCREEN_INTENT.
                val on = w[2] == "on"
                if (w[1] == "notifications") shadowOf(notificationManager()).setNotificationsEnabled(on)
                else permissions(on, "android.permission.USE_FULL_SCREEN_INTENT")
            }
            "notifications" -> notificationManager().apply {
                // The list is printed even when notifications are off, after this note.
                if (!areNotificationsEnabled()) println("  notifications are off: the phone shows none of these")
            }.activeNotifications.forEach {
                val n = it.notification
                // Infix "and" binds tighter than "!=", so this tests the ongoing bit.
                val ongoing = n.flags and Notification.FLAG_ONGOING_EVENT != 0
                // The sound of the notification's channel, or null when the channel is missing.
                val sound = notificationManager().getNotificationChannel(n.channelId)?.sound
                println("  id=${it.id} channel=${n.channelId} title=${n.extras.getCharSequence(Notification.EXTRA_TITLE)} " +
                    "text=${n.extras.getCharSequence(Notification.EXTRA_TEXT)} ongoing=$ongoing sound=$sound")
                // The custom content view is inflated into a throwaway FrameLayout only to list
                // its texts.
                @Suppress("DEPRECATION")
                n.contentView?.let { rv -> println("    view: " + texts(rv.apply(app, FrameLayout(app))).joinToString(", ")) }
            }
            "tap" -> {
                val n = notificationManager().activeNotifications.first { it.id == w[1].toInt() }.notification
                // "tap id" without a view name sends the whole notification's content intent.
                if (w.size < 3) return n.contentIntent!!.send()
                var clicked: PendingIntent? = null
                // The interaction handler keeps the PendingIntent of the clicked view rather than
                // letting RemoteViews send it, and reports it handled.
                @Suppress("DEPRECATION")
                val view = n.contentView.apply(app, FrameLayout(app), RemoteViews.InteractionHandler { _, pi, _ -> clicked = pi; true })
                view.findViewById<View>(id(w[2])).performClick()
                // If the clicked view had no click intent, clicked stays null and that is printed.
                clicked?.send() ?: println("  ${w[2]} has no click intent")
            }
            "fullscreen" -> notificationManager().activeNotifications.first { it.id == w[1].toInt() }.notification.fullScreenIntent.send()
            "click" -> front()?.window?.decorView?.findViewById<View>(id(w[1]))?.performClick() ?: println("  no view ${w[1]}")
            "back" -> @Suppress("DEPRECATION") front()?.onBackPressed()
            "shot" -> {
                // "shot file" draws the front window at its laid-out size into a PNG at full
                // quality.
                val view = front()?.window?.decorView ?: return println("  no activity")
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(w[1]).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("  saved ${w[1]} ${bitmap.width}x${bitmap.height}")
            }
            "config" -> {
                // The value is all remaining words joined with spaces, stored as a string.
                config[w[1]] = w.drop(2).joinToString(" ")
                // Sets the whole map as the defaults; the looper idles in 10 ms steps until the
                // task completes, so the next command sees them.
                val task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(config)
                while (!task.isComplete) idle(10)
            }
            "ad" -> ad(w[1], w[2], JSONObject(w.getOrNull(3) ?: "{}"))
            "attribution" -> {
                // Builds the attribution JSON from the words after the network name.
                val json = JSONObject(w.getOrElse(2) { "{}" } + w.drop(3).joinToString(" "))
                // "appsflyer" hands the app's conversion listener a Dart-style map. Any other name
                // fills an AdjustAttribution's public fields by key, each as a string.
                if (w[1] == "appsflyer") app.conversionListener.onConversionDataSuccess(dart(json) as MutableMap<String, Any>)
                else app.attributionListener.onAttributionChanged(AdjustAttribution().also { a ->
                    json.keys().forEach { AdjustAttribution::class.java.getField(it).set(a, json.getString(it)) }
                })
            }
            else -> println("  unknown command")
        }
    }

    /** Delivers an ad SDK callback to the listener the app gave the SDK. */
    private fun ad(kind: String, callback: String, json: JSONObject) {
        // A kind names a MAX format, and banner is given as MREC; an unknown kind throws, which
        // run() prints.
        val format = mapOf("appopen" to MaxAdFormat.APP_OPEN, "interstitial" to MaxAdFormat.INTERSTITIAL,
            "native" to MaxAdFormat.NATIVE, "banner" to MaxAdFormat.MREC)[kind]!!
        // getFormat answers with the json's "format" when formatFromString gives one, and
        // otherwise with the kind's format.
        val ad = proxy<MaxAd>(json) { name -> if (name == "getFormat") json.optString("format").let { MaxAdFormat.formatFromString(it) } ?: format else null }
        val error = proxy<MaxError>(json) { null }
        val unit = json.optString("adUnitId")
        // App-open and interstitial callbacks go to their managers, native ones to
        // NativeAdManager's own methods, and any other kind to the shared AdManager.
        val listener: Any = when (kind) {
            "appopen" -> AppOpenAdManager
            "interstitial" -> InterstitialAdManager
            "native" -> return when (callback) {
                "loaded" -> NativeAdManager.instance.onNativeAdLoaded(null, ad)
                "failed" -> NativeAdManager.instance.onNativeAdLoadFailed(unit, error)
                "clicked" -> NativeAdManager.instance.onNativeAdClicked(ad)
                "expired" -> NativeAdManager.instance.onNativeAdExpired(ad)
                "revenue" -> NativeAdManager.instance.onAdRevenuePaid(ad)
                else -> println("  unknown callback")
            }
            else -> AdManager.getOrCreate()
        }
        // Callback words map to MAX listener method names; the first public method with that name
        // on the listener is invoked reflectively.
        val method = mapOf("loaded" to "onAdLoaded", "failed" to "onAdLoadFailed", "displayed" to "onAdDisplayed",
            "displayfailed" to "onAdDisplayFailed", "clicked" to "onAdClicked", "hidden" to "onAdHidden",
            "revenue" to "onAdRevenuePaid")[callback] ?: return println("  unknown callback")
        val m = listener.javaClass.methods.first { it.name == method }
        // A failed load gets the ad unit and the error, a failed display gets the ad and the
        // error, and the rest get only the ad.
        when (method) {
            "onAdLoadFailed" -> m.invoke(listener, unit, error)
            "onAdDisplayFailed" -> m.invoke(listener, ad, error)
            else -> m.invoke(listener, ad)
        }
    }

    /** A MaxAd or MaxError whose getters answer from the json (getAdUnitId from "adUnitId"). */
    private inline fun <reified T> proxy(json: JSONObject, crossinline special: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ ->
            val key = m.name.removePrefix("get").replaceFirstChar { it.lowercase() }
            // A getter's key drops "get" and lowers the first letter, so getRevenue reads
            // "revenue"; special answers first, and a null from it falls through to the JSON.
            special(m.name) ?: when (m.returnType) {
                // Primitive getters get 0 or false for a missing key, so no null is returned where
                // a primitive is expected; a missing string gives null.
                Double::class.javaPrimitiveType -> json.optDouble(key, 0.0)
                Int::class.javaPrimitiveType -> json.optInt(key)
                Long::class.javaPrimitiveType -> json.optLong(key)
                Boolean::class.javaPrimitiveType -> json.optBoolean(key)
                String::class.java -> if (json.has(key)) json.getString(key) else null
                else -> if (m.name == "toString") "MaxAd$json" else null
            }
        } as T

    /** Idles the main looper, runs the activities and services the app started or stopped, and prints its logs. */
    private fun settle() {
        // At most 50 rounds, each idling the looper and handling one started activity, one started
        // service and one stopped service.
        var passed = 0L
        repeat(50) {
            idle(0)
            val app = shadowOf(app)
            val intent = app.nextStartedActivity
            val service = app.nextStartedService
            val stopped = app.nextStoppedService
            // Activities that finished themselves are removed and destroyed every round.
            activities.filter { it.get().isFinishing }.forEach { finish(it) }
            if (intent == null && service == null && stopped == null) {
                // Up to five seconds pass when the app has something due by then, as they would while one reads
                val due = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
                // Stops when the total would pass 5000 ms: after 3000 ms have passed, a task due
                // in 3000 more ends the settle without running it.
                if (due <= 0 || passed + due > 5000) return printLogs()
                passed += due
                // Moves the app's clock and the looper together, so the due task runs in the next
                // round.
                moveClock(due)
            }
            intent?.let { startActivity(it) }
            service?.let { s ->
                val name = s.component!!.className
                // A second start reuses the controller and calls onStartCommand again; only the
                // app's own services report it.
                if (name in services && name.startsWith("net.obnolin")) println("  service started again: $name")
                // A controller is built and created once per class, while startCommand runs, with
                // flags 0 and start id 1, on every start.
                val controller = services.getOrPut(name) {
                    println("  service started: $name")
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildService(Class.forName(name) as Class<Service>, s).create()
                }
                controller.withIntent(s).startCommand(0, 1)
            }
            stopped?.let { s ->
                val name = s.component!!.className
                // A stop for a service that is not running is ignored.
                services.remove(name)?.let {
                    println("  service stopped: $name")
                    it.destroy()
                }
            }
            printLogs()
        }
    }

    /** Starts an activity as the system would, with its own copy of the intent. */
    private fun startActivity(sent: Intent) {
        // Copied so the activity gets its own intent, apart from the one the app sent.
        val intent = Intent(sent)
        // An intent without a component is only printed, and no activity is built.
        val component = intent.component ?: return println("  activity started: ${intent.action} (not in this app)")
        println("  activity started: ${component.shortClassName} ${extras(intent)}")
        val top = activities.lastOrNull()
        val info = app.packageManager.getActivityInfo(component, 0)
        // The same class on top with a launch mode other than standard receives the intent through
        // onNewIntent instead of a new instance.
        if (top != null && top.get().javaClass.name == component.className && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
            top.newIntent(intent)
            return
        }
        // CLEAR_TASK finishes every activity first; toList() copies the list, since finish removes
        // from it.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) activities.toList().forEach { finish(it) }
        // The activity underneath is paused and stopped, then the new one goes through create,
        // start, resume and becomes visible.
        activities.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        activities += Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup()
    }

    /**
     * Removes the activity from the stack and destroys it, then resumes the one below only while
     * the screen is interactive.
     */
    private fun finish(controller: ActivityController<out Activity>) {
        activities -= controller
        println("  activity finished: ${controller.get().javaClass.simpleName}")
        controller.pause().stop().destroy()
        activities.lastOrNull()?.takeIf { app.getSystemService(PowerManager::class.java).isInteractive }?.start()?.resume()
    }

    /**
     * Prints the front activity's class, extras and visible texts.
     */
    private fun printScreen() {
        val activity = front() ?: return println("  no activity")
        println("  ${activity.javaClass.name} ${extras(activity.intent)}")
        texts(activity.window.decorView).forEach { println("    $it") }
    }

    /** The visible texts under a view, each with its view id name, and the ad views. */
    private fun texts(view: View): List<String> = when {
        // A view that is not VISIBLE hides its whole subtree.
        view.visibility != View.VISIBLE -> emptyList()
        // AppLovin views print as one line, and their children are not searched.
        view.javaClass.name.startsWith("com.applovin") -> listOf("ad view: $view")
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // A view without a resource id (id 0 or below) is labelled "text".
        view is TextView && view.text.isNotEmpty() ->
            listOf((if (view.id > 0) app.resources.getResourceEntryName(view.id) else "text") + "=" + view.text)
        else -> emptyList()
    }

    /** The app's log lines, and the events the analytics SDKs got (AppsFlyer's from its debug log). */
    private fun printLogs() {
        // ShadowLog keeps every line, and logsShown skips those printed before.
        val logs = ShadowLog.getLogs()
        logs.drop(logsShown).forEach {
            if (it.tag in appTags) println("  log ${it.tag}: ${it.msg}")
            // AppsFlyer events come from its debug log, from the text after the first ": ".
            if (it.tag.startsWith("AppsFlyer") && "sendTrackingWithEvent" in it.msg) println("  event appsflyer " + it.msg.substringAfter(": "))
        }
        logsShown = logs.size
        // Events are printed once, then cleared.
        events.forEach { println("  event $it") }
        events.clear()
    }

    /** Moves the app's clock (start/clock.c adds the offset to the wall clock) and the main looper's clock with it. */
    private fun setClock(millis: Long) {
        // Without the shared clock file, time cannot move and the call only prints.
        if (clock == null) return println("  the clock is not set: start with ./start.sh (README)")
        // Moves by the difference from now, which may be negative.
        moveClock(millis - System.currentTimeMillis())
        println("  clock ${time(System.currentTimeMillis())}")
    }

    private fun moveClock(delta: Long) {
        // A negative delta changes only the wall clock, because the looper moves only forward.
        clock?.putLong(0, clock.getLong(0) + delta)
        if (delta > 0) idle(delta)
    }

    private fun permissions(grant: Boolean, vararg names: String) {
        // Robolectric's shadow of the instrumentation, whose grant and deny methods are reached by
        // reflection.
        val shadow = Shadow.extract<Any>(InstrumentationRegistry.getInstrumentation())
        shadow.javaClass.getDeclaredMethod(if (grant) "grantPermissions" else "denyPermissions", Array<String>::class.java)
            .apply { isAccessible = true }.invoke(shadow, names)
    }

    private fun idle(millis: Long) {
        // A positive time runs the tasks due within it and advances the looper; zero runs only
        // what is due now.
        if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS) else shadowOf(Looper.getMainLooper()).idle()
    }

    private fun front(): Activity? = activities.lastOrNull()?.get()
    /**
     * The frontmost FlutterActivity, even when another activity is above it.
     */
    private fun flutterInFront() = activities.lastOrNull { it.get() is FlutterActivity }?.get() as FlutterActivity?
    private fun alarmManager() = app.getSystemService(AlarmManager::class.java)
    private fun notificationManager() = app.getSystemService(NotificationManager::class.java)
    /**
     * A view id looked up by name in the app's package; an unknown name gives 0, and no view is
     * found for it.
     */
    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)
    private fun time(millis: Long) = format.format(Date(millis))
    /**
     * The intent's extras as a map, which is empty when there are none.
     */
    private fun extras(intent: Intent) = intent.extras?.keySet()?.associateWith { intent.extras!!.get(it) } ?: emptyMap<String, Any>()

    /** JSON as Dart's codec hands it over: maps, lists, Integer or Long, Double, String, Boolean. */
    private fun dart(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { dart(value.get(it)) }.toMutableMap()
        is JSONArray -> (0 until value.length()).map { dart(value.get(it)) }
        // JSONObject.NULL becomes Kotlin null, as Dart delivers a null.
        JSONObject.NULL -> null
        else -> value
    }

    /** The phone's answer to canUseFullScreenIntent: whether the app holds USE_FULL_SCREEN_INTENT. */
    @Implements(NotificationManager::class)
    class PhoneNotificationManager : ShadowNotificationManager() {
        /**
         * Applies only from API 34 and follows the permission that the "allow" command grants or
         * denies.
         */
        @Implementation(minSdk = 34)
        protected fun canUseFullScreenIntent() = RuntimeEnvironment.getApplication()
            .checkSelfPermission("android.permission.USE_FULL_SCREEN_INTENT") == PackageManager.PERMISSION_GRANTED
    }

    /** The phone's keyguard, which takes a dismiss request without a callback as Android does. */
    @Implements(KeyguardManager::class)
    class PhoneKeyguardManager : ShadowKeyguardManager() {
        /**
         * With a callback, the request goes to Robolectric's own handling; without one, nothing is
         * done.
         */
        @Implementation(minSdk = 26)
        override fun requestDismissKeyguard(activity: Activity, callback: KeyguardManager.KeyguardDismissCallback?) {
            if (callback != null) super.requestDismissKeyguard(activity, callback)
        }
    }

    /**
     * SharedPreferences written at once, one write at a time, in the caller's thread. Robolectric queues a write
     * that meets another in flight, and its reset between tests drops the queue: an SDK thread that outlives a
     * test (AppsFlyer's, holding its properties' lock) then waits for its write for ever, and so does the next
     * test's main thread.
     */
    @Implements(className = "android.app.SharedPreferencesImpl\$EditorImpl", isInAndroidSdk = false)
    class PreferencesWrittenAtOnce {
        /**
         * The real editor behind this shadow.
         */
        @RealObject
        lateinit var editor: SharedPreferences.Editor

        @Implementation
        fun apply() {
            // apply() commits at once, so no write is ever left queued.
            commit()
        }

        /**
         * One class-wide lock serialises the commits of every editor in every thread; the
         * reflector runs the real commit, not this shadow again.
         */
        @Implementation
        fun commit(): Boolean = synchronized(PreferencesWrittenAtOnce::class.java) {
            reflector(EditorDirect::class.java, editor).commit()
        }
    }

    /**
     * Reaches EditorImpl's own commit past the shadow.
     */
    @ForType(className = "android.app.SharedPreferencesImpl\$EditorImpl")
    interface EditorDirect {
        @Direct
        fun commit(): Boolean
    }

    /** Hears the events Firebase Analytics gets, and passes them on. */
    @Implements(FirebaseAnalytics::class, isInAndroidSdk = false)
    class FirebaseProbe {
        @RealObject
        lateinit var real: FirebaseAnalytics

        @Implementation
        fun logEvent(name: String, params: Bundle?) {
            // The event is recorded, then passed on to the real logEvent.
            events += "firebase $name"
            reflector(FirebaseDirect::class.java, real).logEvent(name, params)
        }
    }

    /**
     * Reaches the real FirebaseAnalytics.logEvent past the shadow.
     */
    @ForType(FirebaseAnalytics::class)
    interface FirebaseDirect {
        @Direct
        fun logEvent(name: String, params: Bundle?)
    }

    /**
     * events is shared by FirebaseProbe, printLogs and the tests, which read it directly;
     * printLogs empties it after printing.
     */
    companion object {
        /** What the analytics SDKs got, newest last. */
        val events = mutableListOf<String>()
        /**
         * Only log lines with these tags are printed.
         */
        private val appTags = setOf("flutter", "ReminderLogger", "WaterReminderPlugin", "BillingClient")
    }
}
