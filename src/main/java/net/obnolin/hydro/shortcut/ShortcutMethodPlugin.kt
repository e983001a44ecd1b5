/*
 * Bridges Dart settings changes to the two shortcut notifications. Each setter writes one value to
 * ReminderPrefs and then starts or stops the matching service, and a running service re-runs
 * onStartCommand to redraw its notification from the new prefs. Before the water shortcut is
 * refreshed, a count last stamped on another day is reset to 0. Notification taps reach Dart
 * either through a getShortcutAction read of the launch intent or through onNewIntent pushing
 * onShortcutAction, and both paths report the push_origin extra to analytics.
 */
package net.obnolin.hydro.shortcut

import alarm.AnalyticsHub
import alarm.DateFormatter
import alarm.ReminderPrefs
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry.NewIntentListener

/**
 * Plugin behind "net.obnolin/notification_shortcut". It writes shortcut settings to ReminderPrefs
 * and starts or stops the two shortcut services to match.
 */
class ShortcutMethodPlugin(context: Context) : FlutterPlugin, MethodChannel.MethodCallHandler,
    ActivityAware, NewIntentListener {

    companion object {

        @SuppressLint("StaticFieldLeak")
        private var instance: ShortcutMethodPlugin? = null

        /**
         * Synchronized so that racing first callers share one instance; only the first call's
         * context is used.
         */
        @Synchronized
        fun obtain(context: Context): ShortcutMethodPlugin {
            if (instance == null) {
                instance = ShortcutMethodPlugin(context)
            }
            return instance!!
        }
    }

    private var activity: Activity? = null
    private var methodChannel: MethodChannel? = null
    private val settings: ReminderPrefs = ReminderPrefs.getInstance(context.applicationContext)
    private val appContext = context.applicationContext

    private fun handleGetShortcutAction(result: MethodChannel.Result) {
        // A launch from the recents list reuses the intent of the original tap, so its action is
        // dropped to avoid replaying an old tap; with no activity the check counts as not from
        // history and the action is null.
        val isFromHistory = activity?.intent?.let {
            (it.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) ==
                Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
        } ?: false
        val action = if (isFromHistory) null else activity?.intent
            ?.takeIf { it.hasExtra("shortcut_action") }
            ?.getStringExtra("shortcut_action")
        reportPushOrigin()
        result.success(action)
    }

    private fun handleSetCurrentWater(call: MethodCall, result: MethodChannel.Result) {
        // A missing argument skips the write and the refresh, here and in each setter below, yet
        // the call still succeeds with null.
        call.argument<Int>("currentWater")?.let { currentWater ->
            settings.setCurrentWater(currentWater)
            // Stamping today before the refresh lets resetWaterIfStale keep the value just written
            // instead of zeroing it.
            settings.setLastUpdateCurrentWaterDate(DateFormatter.formatToday())
            refreshWaterShortcut()
        }
        result.success(null)
    }

    private fun handleSetFastingBeginTime(call: MethodCall, result: MethodChannel.Result) {
        // Read as Number because a Dart int can arrive as Integer or Long depending on its size,
        // and toLong covers both. Any value above 0 marks a running fast, so sending 0 ends it.
        call.argument<Number>("time")?.let { time ->
            settings.setFastingBeginTime(time.toLong())
            settings.setInFasting(time.toLong() > 0)
            refreshFastingShortcut()
        }
        result.success(null)
    }

    private fun handleSetFastingHours(call: MethodCall, result: MethodChannel.Result) {
        call.argument<Int>("fastingHours")?.let { fastingHours ->
            settings.setFastingDurationHours(fastingHours)
            refreshFastingShortcut()
        }
        result.success(null)
    }

    private fun handleSetFastingToggle(call: MethodCall, result: MethodChannel.Result) {
        call.argument<Boolean>("enabled")?.let { enabled ->
            settings.setFastingToggleEnabled(enabled)
            refreshFastingShortcut()
        }
        result.success(null)
    }

    private fun handleSetFirstMealTime(call: MethodCall, result: MethodChannel.Result) {
        call.argument<Int>("firstMealTimeOfDay")?.let { firstMealTimeOfDay ->
            settings.setFirstMealTimeOfDay(firstMealTimeOfDay)
            refreshFastingShortcut()
        }
        result.success(null)
    }

    private fun handleSetGoalWater(call: MethodCall, result: MethodChannel.Result) {
        call.argument<Int>("goalWater")?.let { goalWater ->
            settings.setGoalWater(goalWater)
            // The date is stamped after the refresh, so the reset check still clears an earlier
            // day's count.
            refreshWaterShortcut()
            settings.setLastUpdateCurrentWaterDate(DateFormatter.formatToday())
        }
        result.success(null)
    }

    private fun handleSetWaterToggle(call: MethodCall, result: MethodChannel.Result) {
        call.argument<Boolean>("enabled")?.let { enabled ->
            settings.setWaterToggleEnabled(enabled)
            refreshWaterShortcut()
        }
        result.success(null)
    }

    /**
     * Starting an already running service calls its onStartCommand again, which is how a changed
     * setting reaches the shown notification; stopping ends the service along with its foreground
     * notification.
     */
    private fun refreshFastingShortcut() {
        val serviceIntent = Intent(appContext, ShortcutFastingService::class.java)
        if (settings.isFastingToggleEnabled()) {
            startShortcutService(serviceIntent)
        } else {
            stopShortcutService(serviceIntent)
        }
    }

    /**
     * Used by ShortcutReceiver to restore both notifications from the stored toggles.
     */
    fun refreshShortcuts() {
        refreshWaterShortcut()
        refreshFastingShortcut()
    }

    private fun refreshWaterShortcut() {
        // Runs before the service starts, so a notification started here shows 0 rather than a
        // previous day's count.
        resetWaterIfStale()
        val serviceIntent = Intent(appContext, ShortcutWaterService::class.java)
        if (settings.isWaterToggleEnabled()) {
            startShortcutService(serviceIntent)
        } else {
            stopShortcutService(serviceIntent)
        }
    }

    private fun reportPushOrigin() {
        // A missing extra gives -1 and no activity gives null, and neither logs anything. The
        // values come from the two services: 1 from the water toggle, and 2 or 3 from the fasting
        // toggle.
        when (activity?.intent?.getIntExtra("push_origin", -1)) {
            1 -> AnalyticsHub.logEvent("toggle_water_click")
            2 -> AnalyticsHub.logEvent("toggle_fasting_start_click")
            3 -> AnalyticsHub.logEvent("toggle_fasting_end_click")
        }
    }

    private fun resetWaterIfStale() {
        val lastUpdateDate = settings.getLastUpdateCurrentWaterDate()
        val today = DateFormatter.formatToday()
        // Dates are compared as formatted strings, so any difference, not only a later day, resets
        // the count.
        if (lastUpdateDate != today) {
            settings.setCurrentWater(0)
        }
    }

    private fun startShortcutService(serviceIntent: Intent) {
        // From Android 12 the system may refuse a foreground start from the background. The
        // exception type exists only there, so the catch sits in this branch and a refusal is
        // dropped without notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                appContext.startForegroundService(serviceIntent)
            } catch (ignore: ForegroundServiceStartNotAllowedException) {
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(serviceIntent)
        } else {
            // Before Android 8 a plain start is enough, and the service then promotes itself with
            // startForeground.
            appContext.startService(serviceIntent)
        }
    }

    private fun stopShortcutService(serviceIntent: Intent) {
        appContext.stopService(serviceIntent)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addOnNewIntentListener(this)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "net.obnolin/notification_shortcut"
        )
        methodChannel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getShortcutAction" -> handleGetShortcutAction(result)
            "setWaterToggleEnabled" -> handleSetWaterToggle(call, result)
            "setCurrentWater" -> handleSetCurrentWater(call, result)
            "setGoalWater" -> handleSetGoalWater(call, result)
            "setFastingToggleEnabled" -> handleSetFastingToggle(call, result)
            "setFastingBeginTime" -> handleSetFastingBeginTime(call, result)
            "setFirstMealTime" -> handleSetFirstMealTime(call, result)
            "setFastingHours" -> handleSetFastingHours(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Returns true only for intents carrying shortcut_action; Dart receives the action string
     * under the key "name".
     */
    override fun onNewIntent(intent: Intent): Boolean {
        if (intent.hasExtra("shortcut_action")) {
            val action = intent.getStringExtra("shortcut_action")
            methodChannel?.invokeMethod("onShortcutAction", mapOf("name" to action))
            // Storing the new intent first lets the click report and a later getShortcutAction call
            // read this tap.
            activity?.intent = intent
            reportPushOrigin()
            return true
        }
        return false
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addOnNewIntentListener(this)
    }
}
