/*
 * Drives the water reminder channel the way Dart does and checks where each setting ends up:
 * ReminderPrefs, shared preferences, the shortcut notification, or a reply status for missing
 * arguments and unknown methods. Also covers the full-screen intent permission and its settings
 * screen. The last case turns full-screen pushes off and shows the water notification at once.
 */
package alarm

import android.os.PowerManager
import net.obnolin.hydro.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private val water = "net.obnolin/water_reminder"

    @Test
    fun dartSettingsAreStoredAndReadWhereTheyShow() {
        val main = launchMain().get()
        val prefs = ReminderPrefs.getInstance(app)
        call(main, water, "setFluidUnit", mapOf("unit" to "oz"))
        call(main, "net.obnolin/notification_shortcut", "setWaterToggleEnabled", mapOf("enabled" to true))
        // Started services are run here so the shortcut notification exists before it is read.
        runStartedServices()
        // The remaining text shows oz, so the unit set through Dart reached the shortcut
        // notification.
        assertEquals(" / 1000 oz", viewTexts(notification(1)!!)["remaining_text"])
        call(main, water, "setAge", mapOf("age" to 30))
        call(main, water, "setVip", mapOf("isVip" to true))
        call(main, water, "setSound", mapOf("soundRes" to "bell"))
        call(main, water, "setLocalConfigValue", mapOf("key" to "k", "value" to "v"))
        call(main, water, "setInstallTime", mapOf("time" to 5L))
        call(main, water, "setSessionStartTime", mapOf("time" to 6))
        // time was passed as Int 6 yet reads back as 6L, so the handler accepts Int as well as
        // Long.
        assertEquals(listOf(true, "bell", 5L, 6L), listOf(prefs.isVip(), prefs.getWaterSoundRes(), prefs.getInstallTime(), prefs.getLastSessionStartTime()))
        // Local config values go to the notification_shortcut preferences under
        // local_config_value_ followed by the key.
        assertEquals("v", app.getSharedPreferences("notification_shortcut", 0).getString("local_config_value_k", null))

        // Called without arguments, setVip still succeeds and VIP stays true. The two time setters
        // answer error, and an unknown method answers notImplemented.
        assertEquals("success", call(main, water, "setVip").status)
        assertEquals(true, prefs.isVip())
        assertEquals("error", call(main, water, "setInstallTime").status)
        assertEquals("error", call(main, water, "setSessionStartTime").status)
        assertEquals("notImplemented", call(main, water, "noSuchMethod").status)
    }

    @Test
    fun theFullScreenPermissionAndItsSettingsScreen() {
        val main = launchMain().get()
        assertEquals(false, call(main, water, "canUseFullScreenIntent").value)
        shadowOf(app).grantPermissions("android.permission.USE_FULL_SCREEN_INTENT")
        // Granting the permission flips the answer, so canUseFullScreenIntent reads the permission
        // state on each call.
        assertEquals(true, call(main, water, "canUseFullScreenIntent").value)
        assertEquals("success", call(main, water, "requestFullScreenIntentPermission").status)
        // The request opens the system screen for managing full-screen intent use.
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", startedActivities().last().action)
    }

    @Test
    fun disallowedFullScreenPushesShowTheWaterNotificationAtOnce() {
        shadowOf(app).grantPermissions("android.permission.USE_FULL_SCREEN_INTENT")
        val main = launchMain()
        // The permission is granted, so the outcome depends on this setting alone.
        call(main.get(), water, "setAllowFullScreenPush", mapOf("isAllow" to false))
        call(main.get(), water, "scheduleWaterNotification",
            mapOf("channelId" to "water", "id" to 400, "startTime" to 0, "endTime" to 86400, "interval" to 3600))
        // Destroying the screen brings MainApp's resumed count back to zero before the alarm
        // fires.
        main.pause().stop().destroy()
        assertEquals(true, app.getSystemService(PowerManager::class.java).isInteractive)
        fire("startWaterScreenOffNotification")
        // The screen is on and full-screen pushes are off, so the reminder is posted at once as
        // notification 400.
        assertNotNull("shown with the screen on", notification(400))
    }
}
