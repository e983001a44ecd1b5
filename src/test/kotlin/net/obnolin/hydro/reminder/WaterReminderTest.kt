/*
 * Covers the water reminder. Dart sets a daily window by start, end and interval in seconds after
 * midnight. The startWaterScreenOffNotification alarm, whose request code is the notification id,
 * fires at the next slot and reschedules. With the screen off it posts at once, with a rotating
 * title and body and a full-screen intent. With the screen on it waits for ACTION_SCREEN_OFF and
 * sets a stop alarm as a fallback. Nothing is posted at the goal or while the app is in front, and
 * the count resets on a new day.
 */
package net.obnolin.hydro.reminder

import android.content.Intent
import android.os.PowerManager
import com.obnolin.health.fasting.R
import net.obnolin.hydro.AppTest
import net.obnolin.hydro.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import start.Start

class WaterReminderTest : AppTest() {
    private val water = "net.obnolin/water_reminder"

    /**
     * Times are seconds after midnight; an interval of 3600 is hourly.
     */
    private fun window(start: Int, end: Int, interval: Int) =
        mapOf("channelId" to "water", "id" to 400, "startTime" to start, "endTime" to end, "interval" to interval)

    private fun alarmTime() = at("startWaterScreenOffNotification")

    private fun screenOff() = shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)

    @Test
    fun scheduledReminderFiresShowsAndItsTapReachesDart() {
        val main = launchMain()
        call(main.get(), water, "scheduleWaterNotification", window(8 * 3600, 22 * 3600, 3600))
        // At 10:00, with an hourly window from 8:00 to 22:00, the next slot strictly after now is
        // 11:00.
        assertEquals("16 11:00", alarmTime())
        // The alarm's request code is the notification id.
        assertEquals(400, shadowOf(alarm("startWaterScreenOffNotification")!!.operation).requestCode)
        main.pause().stop().destroy()
        // With the screen off, the firing posts at once instead of waiting for ACTION_SCREEN_OFF.
        screenOff()
        setClock("2026-12-16T11:00")
        fire("startWaterScreenOffNotification")

        val n = notification(400)!!
        val title = n.extras.getString("android.title")
        assertTrue(title in app.resources.getStringArray(R.array.water_push_titles))
        assertEquals(title, viewTexts(n)["notification_title"])
        assertNotNull(n.fullScreenIntent)
        // The alarm moves to the next hourly slot.
        assertEquals("16 12:00", alarmTime())
        assertTrue("firebase noti_water_alarm" in Start.events)

        sent(n.contentIntent)
        val tapped = launchMain(startedActivities().last()).get()
        // A tap on the notification body reports isFromPush as true, with no assessment id.
        assertEquals(mapOf("action" to "jumpToHome", "isFromPush" to true, "assessmentId" to null),
            call(tapped, water, "getWaterReminderAction").value)
        assertTrue("firebase noti_water_header_record_click" in Start.events)
        val soundId = app.resources.getIdentifier("pour_water1", "raw", app.packageName)
        // The channel's sound is the raw resource pour_water1.
        assertEquals("android.resource://${app.packageName}/$soundId", notifications().getNotificationChannel("water").sound.toString())
        call(tapped, water, "cancelWaterNotification")
        assertNull(alarm("startWaterScreenOffNotification"))
    }

    @Test
    fun nextSlotIsTodaysStartTheNextIntervalOrTomorrowsStart() {
        val main = launchMain().get()
        // Before today's 12:00 start, the first slot is the start itself.
        call(main, water, "scheduleWaterNotification", window(12 * 3600, 22 * 3600, 3600))
        assertEquals("16 12:00", alarmTime())
        // With 90-minute steps from 8:00 the slots are 9:30 and 11:00, so the next one after 10:00
        // is 11:00.
        call(main, water, "scheduleWaterNotification", window(8 * 3600, 22 * 3600, 5400))
        assertEquals("16 11:00", alarmTime())
        // The last slot before 10:30 is 10:00, which is not after now, so the next slot is
        // tomorrow's 06:00.
        call(main, water, "scheduleWaterNotification", window(6 * 3600, 10 * 3600 + 1800, 3600))
        assertEquals("17 06:00", alarmTime())
    }

    @Test
    fun messagesRotateThroughTheShuffledPairs() {
        val titles = app.resources.getStringArray(R.array.water_push_titles).toList()
        val bodies = app.resources.getStringArray(R.array.water_push_bodies).toList()
        val main = launchMain()
        call(main.get(), water, "scheduleWaterNotification", window(0, 24 * 3600, 3600))
        main.pause().stop().destroy()
        screenOff()
        // A whole-day window fires every hour, from 11:00 to 21:00, which gives eleven
        // notifications.
        val shown = (11..21).map { hour ->
            setClock("2026-12-16T$hour:00")
            fire("startWaterScreenOffNotification")
            notification(400)!!.extras.let { it.getString("android.title")!! to it.getString("android.text")!! }
        }
        // Titles and bodies rotate in pairs that share an index in their arrays.
        shown.forEach { (title, body) -> assertEquals(titles.indexOf(title), bodies.indexOf(body)) }
        // The first five titles cover every title once.
        assertEquals(titles.toSet(), shown.take(5).map { it.first }.toSet())
        // The next five repeat the same order, so one shuffle keeps cycling.
        assertEquals(shown.take(5), shown.drop(5).take(5))
    }

    @Test
    fun screenOnWaitsForScreenOffAndNothingShowsAtTheGoalOrWithTheAppInFront() {
        // The full-screen intent permission is granted for this test.
        shadowOf(app).grantPermissions("android.permission.USE_FULL_SCREEN_INTENT")
        val main = launchMain()
        call(main.get(), water, "scheduleWaterNotification", window(8 * 3600, 22 * 3600, 3600))
        setClock("2026-12-16T11:00")
        fire("startWaterScreenOffNotification")
        // With the screen on, firing sets a stop alarm as a fallback.
        assertNotNull(alarm("stopWaterScreenOffNotification"))
        fire("stopWaterScreenOffNotification")
        // MainActivity is still resumed, so even the fallback posts nothing.
        assertNull("the app is in front", notification(400))

        main.pause().stop().destroy()
        setClock("2026-12-16T12:00")
        fire("startWaterScreenOffNotification")
        assertNull(notification(400))
        // Screen off, then its broadcast: the waiting reminder posts and its fallback alarm is
        // cancelled.
        screenOff()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertNotNull(notification(400))
        assertNull("the fallback alarm is cancelled", alarm("stopWaterScreenOffNotification"))

        notifications().cancelAll()
        alarm.ReminderPrefs.getInstance(app).apply {
            setLastUpdateCurrentWaterDate(alarm.DateFormatter.formatToday())
            // A count equal to the goal and dated today posts nothing.
            setCurrentWater(getGoalWater())
        }
        setClock("2026-12-16T13:00")
        fire("startWaterScreenOffNotification")
        assertNull("the goal is reached", notification(400))
        // On the next day the count is dated the day before, so it reads as 0 and the reminder
        // posts.
        setClock("2026-12-17T14:00")
        fire("startWaterScreenOffNotification")
        assertNotNull("yesterday's count reads as 0", notification(400))
    }
}
