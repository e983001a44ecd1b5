/*
 * Covers the fasting begin and end reminders. Dart schedules each as a daily alarm at a number of
 * seconds after midnight. When the alarm fires, the notification waits for the unlock and shows a
 * few seconds after it. Its Start, Skip and Later buttons move the alarm or open the app, and each
 * records its own event. The end reminder is shown only while the user is fasting.
 */
package net.obnolin.hydro.reminder

import com.obnolin.health.fasting.R
import net.obnolin.hydro.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import start.Start

class FastingReminderTest : AppTest() {
    private val water = "net.obnolin/water_reminder"

    @Test
    fun beginWaitsForTheUnlockShowsAndItsButtonsWork() {
        // At 07:00, a time of 30600 seconds, which is 8.5 hours, gives 08:30 the same day.
        setClock("2026-12-16T07:00")
        val main = launchMain()
        call(main.get(), water, "scheduleFastingBeginNotification", mapOf("channelId" to "fast", "id" to 100, "time" to 30600))
        assertEquals("16 08:30", at("fastingBegin"))
        main.pause().stop().destroy()
        setClock("2026-12-16T08:30")
        fire("fastingBegin")
        // Five seconds after firing, nothing is posted while the phone stays locked.
        passSeconds(5)
        assertNull(notification(100))
        unlock()
        // The notification appears only after the unlock plus a short wait; three seconds are
        // enough here.
        passSeconds(3)
        val n = notification(100)!!
        assertEquals(mapOf("notification_title" to app.getString(R.string.start_fasting_title),
            "notification_body" to app.getString(R.string.start_fasting_body), "fasting_start" to "Start",
            "fasting_skip" to "Skip", "fasting_latter" to "Later"), viewTexts(n))
        assertTrue("firebase noti_startfasting_header_chance" in Start.events)
        // Once it has fired, the daily alarm moves to the next day at 08:30.
        assertEquals("17 08:30", at("fastingBegin"))

        // Later at 08:30 moves the begin alarm 30 minutes ahead, to 09:00, and cancels the
        // notification.
        tap(n, R.id.fasting_latter)
        assertEquals("16 09:00", at("fastingBegin"))
        assertNull(notification(100))
        assertTrue("firebase noti_startfasting_header_later_click" in Start.events)

        // The Start tap opens MainActivity with the recordFasting action.
        tap(n, R.id.fasting_start)
        val tapped = launchMain(startedActivities().last()).get()
        assertEquals("recordFasting", (call(tapped, water, "getWaterReminderAction").value as Map<*, *>)["action"])
        assertTrue("firebase noti_startfasting_header_start_click" in Start.events)
        call(tapped, water, "cancelFastingBeginNotification")
        assertNull(alarm("fastingBegin"))
        // Cancelling logs a line under the ReminderLogger tag, which the test checks.
        assertTrue(ShadowLog.getLogsForTag("ReminderLogger").any { it.msg == "alarm cancelled: fasting begin" })
    }

    @Test
    fun endShowsOnlyWhileFastingAndSkipOrLaterMoveItsAlarm() {
        val main = launchMain()
        // A time of 66600 seconds is 18:30. The test leaves the clock at 10:00, so the fires below
        // happen before that time.
        call(main.get(), water, "scheduleFastingEndNotification", mapOf("channelId" to "fast", "id" to 200, "time" to 66600))
        main.pause().stop().destroy()
        fire("fastingEnd")
        unlock()
        passSeconds(3)
        // Not fasting, so nothing is posted even after the unlock, but the alarm still moves to
        // the next day's 18:30.
        assertNull("not fasting", notification(200))
        assertEquals("17 18:30", at("fastingEnd"))

        // Fasting is turned on directly in the prefs, so the next firing shows the end reminder.
        alarm.ReminderPrefs.getInstance(app).setInFasting(true)
        fire("fastingEnd")
        unlock()
        passSeconds(3)
        val n = notification(200)!!
        // For the end reminder, the start button's view shows the End string.
        assertEquals(app.getString(R.string.end), viewTexts(n)["fasting_start"])
        tap(n, R.id.fasting_latter)
        // Later at 10:00 moves the end alarm to 11:00.
        assertEquals("16 11:00", at("fastingEnd"))
        tap(n, R.id.fasting_skip)
        // Skip puts the alarm back on the next day's 18:30.
        assertEquals("17 18:30", at("fastingEnd"))
        assertTrue("firebase noti_endfasting_header_skip_click" in Start.events)

        NotificationUtils.showFastingNotification(app, "fast", 100, true)
        NotificationUtils.showFastingNotification(app, "fast", 200, false)
        tap(notification(100)!!, R.id.fasting_skip)
        // Skip on the begin notification, id 100, cancels only that one; the end notification at
        // 200 stays.
        assertEquals("the begin's skip", listOf(null, true), listOf(notification(100), notification(200) != null))
    }
}
