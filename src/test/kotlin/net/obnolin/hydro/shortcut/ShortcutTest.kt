/*
 * Checks the two ongoing shortcut notifications, one for water and one for fasting, that the
 * notification_shortcut channel turns on. It also checks what their views show, what their taps
 * send, and how they return after a boot. Each test sets preferences through call() as Dart would
 * and runs the services the app started. It then reads notification 1 for water or 2 for fasting
 * through the texts of its view. The tap and boot tests follow the intents on into activities,
 * Dart messages, analytics events and restarted services.
 */
package net.obnolin.hydro.shortcut

import android.content.Intent
import net.obnolin.hydro.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import start.Start
import java.text.SimpleDateFormat
import java.util.Locale

class ShortcutTest : AppTest() {
    private val shortcut = "net.obnolin/notification_shortcut"

    @Test
    fun waterToggleShowsTodaysWaterAndGoes() {
        val main = launchMain().get()
        call(main, shortcut, "setWaterToggleEnabled", mapOf("enabled" to true))
        call(main, shortcut, "setGoalWater", mapOf("goalWater" to 2000))
        call(main, shortcut, "setCurrentWater", mapOf("currentWater" to 750))
        // Turning a toggle on starts a service; runStartedServices() runs it, so the notification
        // exists before it is read.
        runStartedServices()
        val n = notification(1)!!
        // The view shows the day's count apart from the goal: "750" on the left, then " / 2000
        // ml".
        assertEquals(mapOf("remaining_text_left" to "750", "remaining_text" to " / 2000 ml"), viewTexts(n))
        // The notification carries FLAG_ONGOING_EVENT.
        assertEquals(android.app.Notification.FLAG_ONGOING_EVENT, n.flags and android.app.Notification.FLAG_ONGOING_EVENT)
        call(main, shortcut, "setWaterToggleEnabled", mapOf("enabled" to false))
        // Turning the toggle off stops ShortcutWaterService.
        assertEquals(ShortcutWaterService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // With the stored count dated to an earlier day, turning the toggle on again reads the
        // count as 0.
        alarm.ReminderPrefs.getInstance(app).setLastUpdateCurrentWaterDate("2026-12-15")
        call(main, shortcut, "setWaterToggleEnabled", mapOf("enabled" to true))
        assertEquals("a count of another day reads as 0", 0, alarm.ReminderPrefs.getInstance(app).getCurrentWater())
        // The same holds for a goal change: a count of 750 from another day is reset to 0.
        alarm.ReminderPrefs.getInstance(app).apply { setCurrentWater(750); setLastUpdateCurrentWaterDate("2026-12-15") }
        call(main, shortcut, "setGoalWater", mapOf("goalWater" to 2500))
        assertEquals("the day's first goal change too", 0, alarm.ReminderPrefs.getInstance(app).getCurrentWater())
    }

    @Test
    fun fastingToggleShowsTheWindowOrTheRunningFast() {
        val main = launchMain().get()
        call(main, shortcut, "setFastingToggleEnabled", mapOf("enabled" to true))
        runStartedServices()
        // With no fast begun and the default settings, the fasting notification shows the eating
        // window and offers Start.
        assertEquals(mapOf("tv_title" to "Eating window", "not_in_fasting" to "Eat between 12/16 08:00 and 12/16 22:00",
            "tv_action" to "Start"), viewTexts(notification(2)!!))
        // After a 16-hour fast and this first-meal setting, the current time falls outside the
        // eating window, so the title becomes "Fasting window".
        call(main, shortcut, "setFastingHours", mapOf("fastingHours" to 16))
        call(main, shortcut, "setFirstMealTime", mapOf("firstMealTimeOfDay" to 1800))
        runStartedServices()
        assertEquals("Fasting window", viewTexts(notification(2)!!)["tv_title"])
        val begin = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT).parse("2026-12-16T08:00")!!.time
        call(main, shortcut, "setFastingBeginTime", mapOf("time" to begin))
        runStartedServices()
        // With a fast begun at 08:00 the goal is begin plus 16 hours, 00:00 the next day, and the
        // action becomes End.
        assertEquals(mapOf("tv_title" to "Fasting 16 - 8(Expert)", "fasting_goal_time" to "Goal: 12/17 00:00",
            "tv_action" to "End"), viewTexts(notification(2)!!))
    }

    @Test
    fun levelLabels() {
        val main = launchMain().get()
        call(main, shortcut, "setFastingBeginTime", mapOf("time" to System.currentTimeMillis()))
        // 15 hours reads Beginner, 16 to 19 Expert and 20 Warrior; the title shows the hours, then
        // 24 minus the hours, e.g. "16 - 8".
        for ((hours, label) in listOf(15 to "Beginner", 16 to "Expert", 19 to "Expert", 20 to "Warrior")) {
            call(main, shortcut, "setFastingHours", mapOf("fastingHours" to hours))
            // The toggle is turned on again each round, so the fasting service starts again and
            // the check reads it after this round's hours.
            call(main, shortcut, "setFastingToggleEnabled", mapOf("enabled" to true))
            runStartedServices()
            assertEquals("Fasting $hours - ${24 - hours}($label)", viewTexts(notification(2)!!)["tv_title"])
        }
    }

    @Test
    fun tapsOpenMainActivityAndReachDart() {
        val main = launchMain()
        call(main.get(), shortcut, "setFastingToggleEnabled", mapOf("enabled" to true))
        runStartedServices()
        sent(notification(2)!!.contentIntent)
        // A tap on the body of the notification opens the activity without a shortcut_action
        // extra.
        assertNull("the body is no toggle", startedActivities().last().getStringExtra("shortcut_action"))
        // Only the container view's tap carries recordFasting, with push_origin 3.
        tap(notification(2)!!, com.obnolin.health.fasting.R.id.container)
        val tap = startedActivities().last()
        assertEquals(listOf("recordFasting", 3), listOf(tap.getStringExtra("shortcut_action"), tap.getIntExtra("push_origin", 0)))
        // Delivering that intent to the running activity sends the action to Dart and logs one
        // Firebase event. The action then stays readable through getShortcutAction.
        main.newIntent(tap)
        assertEquals(listOf("$shortcut onShortcutAction {name=recordFasting}"), toDart)
        assertEquals(listOf("firebase toggle_fasting_end_click"), Start.events)
        assertEquals("recordFasting", call(main.get(), shortcut, "getShortcutAction").value)

        // The same intent launched from recents reports no shortcut action, so an old tap is not
        // acted on again.
        val fromRecents = Intent(tap).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        assertNull(call(launchMain(fromRecents).get(), shortcut, "getShortcutAction").value)
    }

    @Test
    fun bootBringsBackTheShortcutsToggledOn() {
        alarm.ReminderPrefs.getInstance(app).setFastingToggleEnabled(true)
        // QUICKBOOT_POWERON is sent instead of BOOT_COMPLETED, and it too brings the services
        // back.
        app.sendBroadcast(Intent("android.intent.action.QUICKBOOT_POWERON"))
        idle()
        // Both services start, water first and then fasting, although only the fasting toggle is
        // set here.
        assertEquals(listOf(ShortcutWaterService::class.java.name, ShortcutFastingService::class.java.name),
            generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList())
    }
}
