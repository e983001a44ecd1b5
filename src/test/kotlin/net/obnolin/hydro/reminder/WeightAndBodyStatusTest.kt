/*
 * Drives the weight and body-status reminders through the app's water channel, as Dart would, and
 * checks the alarms and notifications that follow. The first two tests follow the same order. They
 * schedule through call(), close the activity, move the clock to the alarm's time and fire it.
 * They then unlock, let time pass, and read the notification and the next alarm time. The last
 * test asks ReminderType directly where the stages of a fast begin and end.
 */
package net.obnolin.hydro.reminder

import com.obnolin.health.fasting.R
import fasting.ReminderType
import net.obnolin.hydro.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale

class WeightAndBodyStatusTest : AppTest() {
    /**
     * Method channels of the app that these tests invoke in place of the Dart side.
     */
    private val water = "net.obnolin/water_reminder"
    private val shortcut = "net.obnolin/notification_shortcut"
    /**
     * Parses a local minute such as "...T12:00" into epoch millis in the default zone, so every
     * time used falls on a whole minute.
     */
    private fun millis(time: String) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT).parse(time)!!.time

    @Test
    fun weightShowsAfterTheUnlockAndMovesTwoDaysOn() {
        val main = launchMain()
        // The weight time set here is read back unchanged before anything is scheduled from it.
        call(main.get(), water, "setNextWeightNotificationTime", mapOf("time" to millis("2026-12-16T12:00")))
        assertEquals(millis("2026-12-16T12:00"), call(main.get(), water, "getNextWeightNotificationTime").value)
        call(main.get(), water, "scheduleWeightNotification", mapOf("channelId" to "weight", "id" to 300))
        // at() gives day of month and time, so the weight alarm is set exactly at the stored time.
        assertEquals("16 12:00", at("recordWeight"))
        // The activity is torn down first, so what follows comes from the alarm alone, with no
        // screen of the app running.
        main.pause().stop().destroy()
        setClock("2026-12-16T12:00")
        fire("recordWeight")
        // The notification is looked for only after an unlock and three more seconds, not at the
        // moment the alarm fires.
        unlock()
        passSeconds(3)
        val n = notification(300)!!
        assertEquals(app.getString(R.string.weight_push_title), viewTexts(n)["notification_title"])
        assertEquals(app.getString(R.string.go), viewTexts(n)["notification_btn"])
        // Firing moved the weight alarm two days on from the fired time, to 12:00 on the second
        // day after.
        assertEquals("18 12:00", at("recordWeight"))
        sent(n.contentIntent)
        // Sending the notification's content intent starts an activity whose push_origin extra is
        // 6.
        assertEquals(6, startedActivities().last().getIntExtra("push_origin", -1))

        notifications().cancelAll()
        // Second round with notifications turned off on the phone: no notification is shown, yet
        // the alarm still moves two days on.
        shadowOf(notifications()).setNotificationsEnabled(false)
        setClock("2026-12-18T12:00")
        fire("recordWeight")
        unlock()
        passSeconds(3)
        assertNull(notification(300))
        assertEquals("20 12:00", at("recordWeight"))
    }

    @Test
    fun bodyStatusShowsTheStageOfTheFastAndSetsTheNextBoundary() {
        val main = launchMain()
        call(main.get(), water, "scheduleBodyStatusNotification")
        // Without a fasting begin time, scheduling sets no body-status alarm.
        assertNull("not fasting", alarm("bodyStatusChanged"))
        call(main.get(), shortcut, "setFastingBeginTime", mapOf("time" to millis("2026-12-16T09:00")))
        call(main.get(), water, "scheduleBodyStatusNotification")
        // A fast begun at 09:00 gets its first boundary at 11:00, two hours in, the same 02:00
        // boundary the last test checks.
        assertEquals("16 11:00", at("bodyStatusChanged"))
        main.pause().stop().destroy()
        setClock("2026-12-16T11:00")
        fire("bodyStatusChanged")
        unlock()
        passSeconds(3)
        // The title is body_status_changed_push_title filled with the name of the stage just
        // reached.
        assertEquals(app.getString(R.string.body_status_changed_push_title, "Blood sugar falling"),
            notification(100)!!.extras.getString("android.title"))
        // After the boundary at 11:00 the next one is 14:00, five hours into the fast.
        assertEquals("16 14:00", at("bodyStatusChanged"))
    }

    @Test
    fun stagesChangeAtTheirHoursOfTheFast() {
        // The fast's begin is written straight into the preferences, which ReminderType then
        // reads.
        alarm.ReminderPrefs.getInstance(app).setFastingBeginTime(millis("2026-12-16T00:00"))
        // Each pair is the time now and the next boundary, as hours since the fast began at
        // midnight; 05:00 exactly counts as past the 05:00 boundary, so the next is 08:00.
        val boundaries = listOf("00:30" to "02:00", "04:59" to "05:00", "05:00" to "08:00", "23:00" to "24:00")
        for ((now, next) in boundaries) {
            // The expected time is the begin plus the hour part times 3,600,000 ms; "24:00" gives
            // begin + 86,400,000, the following midnight.
            val expected = millis("2026-12-16T00:00") + next.substringBefore(":").toLong() * 3_600_000
            assertEquals(now, expected, ReminderType.getNextBodyStatusChangeTime(millis("2026-12-16T$now")))
        }
        // At the 05:00 boundary the stage is BLOOD_SUGAR_NORMAL; 48 hours in it is AUTOPHAGY, and
        // from there no further boundary exists, shown as Long.MAX_VALUE.
        assertEquals(ReminderType.BLOOD_SUGAR_NORMAL, ReminderType.current(millis("2026-12-16T05:00")))
        assertEquals(ReminderType.AUTOPHAGY, ReminderType.current(millis("2026-12-18T00:00")))
        assertEquals(Long.MAX_VALUE, ReminderType.getNextBodyStatusChangeTime(millis("2026-12-18T00:00")))
    }
}
