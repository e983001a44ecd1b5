/*
 * Covers the full-screen reminder screens that the water notification's full-screen intent opens.
 * The native screen is tested with the Remote Config key screen_push_use_flutter set to false; the
 * Flutter screen is tested with that key left unset. The native screen's checks are its texts, the
 * face picked by percentage band, the wake lock, the lock-screen window flags, the routing of its
 * buttons, and which ad area shows. The Flutter screen's checks are that the plugins are
 * registered, the answers on net.obnolin/screen_push, and the routing of its Dart calls.
 */
package net.obnolin.hydro.reminder

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.ads.AdEventBridge
import app.ads.AppOpenAdManager
import app.ads.InterstitialAdManager
import com.obnolin.health.fasting.R
import net.obnolin.hydro.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import plugins.EnginePlugin
import plugins.SharedEnginePlugin
import start.Start

class ReminderScreenTest : AppTest() {
    private val prefs get() = alarm.ReminderPrefs.getInstance(app)

    /** The water notification's full-screen intent, as the reminder alarm posts it. */
    private fun fullScreenIntent(current: Int = 500): Intent {
        // A goal of 2000 ml keeps the percentages simple: 500 ml is 25%.
        prefs.setGoalWater(2000)
        prefs.setCurrentWater(current)
        // Dating the count today keeps it from reading as 0; WaterReminderTest shows a count from
        // an earlier day reads as 0.
        prefs.setLastUpdateCurrentWaterDate(alarm.DateFormatter.formatToday())
        WaterReminderPlugin.getOrCreateInstance(app).showNotification(false, "water", 400, "Drink up", "Now")
        // The PendingIntent's saved Intent names whichever screen activity the notification chose.
        return shadowOf(notification(400)!!.fullScreenIntent).savedIntent
    }

    /**
     * Opens the screen from a copy of the Intent, so one Intent serves several openings.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent) = Robolectric.buildActivity(cls, Intent(intent)).setup()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun theNativeScreenShowsTodaysWaterAndLeadsToTheApp() {
        config("screen_push_use_flutter" to "false")
        val screen = open(AndroidWaterReminderActivity::class.java, fullScreenIntent()).get()
        // 500 of 2000 ml is 25%.
        assertEquals(listOf("Drink up", "25%", "500 of 2000 ml"), listOf(text(screen, R.id.tvTitle), text(screen, R.id.tvPercent), text(screen, R.id.tvAmount)))
        // 25% falls in the band of face 3.
        assertEquals(R.drawable.water_ic_face_3, shadowOf(screen.findViewById<android.widget.ImageView>(R.id.ivFace).drawable).createdFromResId)
        assertTrue("firebase noti_water_screen_show" in Start.events)
        // The screen holds a wake lock while it shows.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val sdk = android.os.Build.VERSION.SDK_INT
        // The SDK level is briefly set to 26 so showOverLockScreen takes its window-flag path,
        // then restored so later code sees the real level.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 26)
        NotificationUtils.showOverLockScreen(screen)
        ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", sdk)
        val overLock = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        assertEquals("over the lock screen before Android 8.1", overLock, screen.window.attributes.flags and overLock)

        // An entry in failureCounts for the unit id is the sign that an interstitial load was
        // tried; before the click there is none.
        assertFalse(InterstitialAdManager.failureCounts.containsKey("YOUR_AD_UNIT_ID"))
        // The whole key set is repeated, because each config call replaces the defaults.
        config("screen_push_use_flutter" to "false", "preload_interstitial_chance" to "true")
        screen.findViewById<View>(R.id.btnDrink).performClick()
        assertTrue("the interstitial loads", InterstitialAdManager.failureCounts.containsKey("YOUR_AD_UNIT_ID"))
        val drink = startedActivities().last()
        assertEquals("jumpToHome", drink.getStringExtra("water_reminder_action"))
        // The Drink button opens the app at jumpToHome and finishes the screen.
        assertTrue(screen.isFinishing)
        assertTrue("firebase noti_water_screen_drink_click" in Start.events)

        // A second screen is opened because the first one is finishing.
        val again = open(AndroidWaterReminderActivity::class.java, fullScreenIntent()).get()
        again.findViewById<View>(R.id.ivSetting).performClick()
        assertEquals("jumpToReminderSetting", startedActivities().last().getStringExtra("water_reminder_action"))
    }

    @Test
    fun theFaceFollowsTheBandOfThePercentage() {
        config("screen_push_use_flutter" to "false")
        // Against a 2000 ml goal: 0 is 0% and gets face 1, 20 is 1% and gets face 2, 500 is 25%
        // and gets face 3, 1000 is 50% and gets face 4, and 1999 is just under 100% and gets face
        // 5. Both 2000 and 3000 (150%) get face 6, so amounts over the goal keep the last face.
        val faces = listOf(0 to R.drawable.water_ic_face_1, 20 to R.drawable.water_ic_face_2, 500 to R.drawable.water_ic_face_3,
            1000 to R.drawable.water_ic_face_4, 1999 to R.drawable.water_ic_face_5, 2000 to R.drawable.water_ic_face_6,
            3000 to R.drawable.water_ic_face_6)
        for ((current, face) in faces) {
            val screen = open(AndroidWaterReminderActivity::class.java, fullScreenIntent(current))
            assertEquals("$current ml", face, shadowOf(screen.get().findViewById<android.widget.ImageView>(R.id.ivFace).drawable).createdFromResId)
            // Each screen is taken down before the next one opens.
            screen.pause().stop().destroy()
        }
    }

    @Test
    fun theAdAreaDependsOnVipAttributionAndTheBannerFlag() {
        config("screen_push_use_flutter" to "false")
        val intent = fullScreenIntent()
        // Each call opens a fresh screen and reports whether the MREC container, the banner
        // container and the no-ad image are visible, in that order.
        fun areas(): List<Boolean> {
            val screen = open(AndroidWaterReminderActivity::class.java, intent)
            val a = screen.get()
            return listOf(shown(a, R.id.mrecAdContainer), shown(a, R.id.bannerAdContainer), shown(a, R.id.noAdImage))
                .also { screen.pause().stop().destroy() }
        }
        // An organic install without the banner flag shows only the image.
        assertEquals("organic, no banner flag", listOf(false, false, true), areas())
        config("screen_push_use_flutter" to "false", "organic_push_banner_enabled" to "true")
        assertEquals("organic with the banner flag", listOf(false, true, false), areas())
        // A paid attribution puts one ad view into the MREC container.
        alarm.AttributionPrefs.saveStatus(app, false, null, "paid")
        val screen = open(AndroidWaterReminderActivity::class.java, intent).get()
        assertEquals("paid install", 1, screen.findViewById<android.view.ViewGroup>(R.id.mrecAdContainer).childCount)
        prefs.setVip(true)
        // VIP hides every ad again, even for the paid install.
        assertEquals("vip", listOf(false, false, true), areas())
    }

    @Test
    fun theFlutterScreenAnswersDartAndLeadsToTheApp() {
        config("preload_appopen_chance" to "true", "in_app_ad_enabled" to "true")
        val intent = fullScreenIntent()
        // With screen_push_use_flutter left unset, the notification targets the Flutter screen.
        assertEquals(FlutterWaterReminderActivity::class.java.name, intent.component!!.className)
        val screen = open(FlutterWaterReminderActivity::class.java, intent)
        val engine = screen.get().flutterEngine!!
        listOf(ReminderScreenPlugin::class.java, EnginePlugin::class.java, AdEventBridge::class.java, SharedEnginePlugin::class.java)
            .forEach { assertTrue(engine.plugins.has(it)) }
        // The app-open preload flag turns the retry loop on.
        assertTrue("the app-open ad is preloaded", AppOpenAdManager.retryEnabled)
        fun dart(method: String, args: Map<String, Any>? = null) = engine.dartExecutor.callFromDart("net.obnolin/screen_push", method, args).value
        // The answers come from the reminder's title and body, the 2000 ml goal, the 500 ml count,
        // the unit, and the user state.
        assertEquals(listOf("Drink up", "Now", 2000, 500, "ml", false, true),
            listOf("getReminderTitle", "getReminderBody", "getBudgetWater", "getCurrentWater", "getWaterUnit", "isVip", "isFeatureLimitedUser").map { dart(it) })
        dart("jumpToAssessment")
        // jumpToAssessment starts no activity; it only finishes the screen.
        assertEquals(emptyList<Intent>(), startedActivities())
        assertTrue(screen.get().isFinishing)

        val again = open(FlutterWaterReminderActivity::class.java, intent)
        // The call goes through the first screen's engine, yet the newer screen is the one that
        // finishes, so the plugin acts on the latest screen opened.
        engine.dartExecutor.callFromDart("net.obnolin/screen_push", "jumpToPage", mapOf("action" to "recordWeight"))
        assertEquals("recordWeight", startedActivities().last().getStringExtra("water_reminder_action"))
        assertTrue(again.get().isFinishing)
        // A back press on a screen records the button-click event.
        @Suppress("DEPRECATION") open(FlutterWaterReminderActivity::class.java, intent).get().onBackPressed()
        assertTrue("firebase notification_screen_button_clicked" in Start.events)
    }
}
