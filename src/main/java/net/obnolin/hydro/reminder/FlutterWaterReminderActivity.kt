/*
 * Shows the water reminder as a Flutter screen over the lock screen. onCreate logs the screen
 * view, holds a screen wake lock until 23:00 and may preload an app-open ad.
 * configureFlutterEngine attaches the reminder, engine, ad-event and shared plugins. onDestroy
 * releases the wake lock and cancels the pending app-open retry.
 */
package net.obnolin.hydro.reminder

import alarm.AnalyticsHub
import alarm.EventLogger
import alarm.ReminderPrefs
import android.os.Bundle
import android.os.PowerManager
import app.ads.AdEventBridge
import app.ads.AppOpenAdManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.flutter.embedding.engine.FlutterEngine
import java.util.Calendar
import plugins.EnginePlugin
import plugins.SharedEnginePlugin
import ui.resources.BaseFlutterActivity

class FlutterWaterReminderActivity : BaseFlutterActivity() {
    private var wakeLock: PowerManager.WakeLock? = null

    private fun isPreloadAppOpenEnabled(): Boolean {
        return try {
            // If Remote Config throws, preloading is treated as enabled.
            FirebaseRemoteConfig.getInstance().getBoolean("preload_appopen_chance")
        } catch (_: Exception) {
            true
        }
    }

    private fun isInAppAdEnabled(): Boolean {
        return try {
            val s = FirebaseRemoteConfig.getInstance().getString("in_app_ad_enabled")
            // Both "true" and "default" count as enabled, and any other string disables ads. If
            // the lookup throws, ads are treated as enabled.
            s == "true" || s == "default"
        } catch (_: Exception) {
            true
        }
    }

    private fun logScreenShow() {
        AnalyticsHub.logEvent("noti_water_screen_show")
    }

    // Keeps the screen awake until 23:00 today.
    private fun acquireWakeLock() {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val nightTimeMillis = calendar.timeInMillis
        val currentTimeMillis = System.currentTimeMillis()
        val timeUntilNightMillis = nightTimeMillis - currentTimeMillis
        if (currentTimeMillis < nightTimeMillis) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock =
                pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "MyApp::WaterReminder",
                )
            wakeLock?.acquire(timeUntilNightMillis)
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Logs the back button as a button click before the default back handling runs.
        EventLogger.logEvent("notification_screen_button_clicked", mapOf("button" to "back"))
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupScreen()
        NotificationUtils.showOverLockScreen(this)
        logScreenShow()
        acquireWakeLock()
        // Preloading needs all three conditions: the remote flag, a non-VIP user and in-app ads
        // enabled.
        if (isPreloadAppOpenEnabled()) {
            if (!ReminderPrefs.getInstance(applicationContext).isVip() && isInAppAdEnabled()) {
                AppOpenAdManager.preload()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            wakeLock?.release()
        } catch (_: RuntimeException) {
        }
        // Stops any app-open retry still pending, including one scheduled by the preload in
        // onCreate.
        AppOpenAdManager.cancelRetry()
    }

    override fun onResume() {
        super.onResume()
        NotificationUtils.showOverLockScreen(this)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Each plugin is added only if the engine does not already have one of that class, so a
        // plugin is never registered twice on the same engine.
        if (!flutterEngine.plugins.has(ReminderScreenPlugin::class.java)) {
            flutterEngine.plugins.add(ReminderScreenPlugin.obtain(this))
        }
        if (!flutterEngine.plugins.has(EnginePlugin::class.java)) {
            flutterEngine.plugins.add(EnginePlugin())
        }
        if (!flutterEngine.plugins.has(AdEventBridge::class.java)) {
            flutterEngine.plugins.add(AdEventBridge())
        }
        if (!flutterEngine.plugins.has(SharedEnginePlugin::class.java)) {
            flutterEngine.plugins.add(SharedEnginePlugin.getInstance())
        }
    }
}
