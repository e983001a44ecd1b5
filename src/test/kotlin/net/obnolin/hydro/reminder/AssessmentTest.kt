/*
 * Covers the assessment reminder. Dart supplies the notification's channel and id and a JSON list
 * of assessments. The daily assessmentPush alarm then posts the first assessment not yet finished,
 * counts it as shown and schedules itself again. The Go and Close buttons route to the app or
 * cancel, each with its own analytics event. Other tests check that finished assessments are
 * skipped, that a malformed list reads as empty, and that a later water notification does not take
 * over the assessment's buttons.
 */
package net.obnolin.hydro.reminder

import com.obnolin.health.fasting.R
import net.obnolin.hydro.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import start.Start

class AssessmentTest : AppTest() {
    private val water = "net.obnolin/water_reminder"
    private val list = """[{"id":"calorie","title":"Calorie test","body":"Count them"},{"id":"sleep","title":"Sleep test","body":"Rest well"}]"""
    private val prefs get() = alarm.ReminderPrefs.getInstance(app)

    @Test
    fun theAlarmShowsTheNextAssessmentAndItsButtonsWork() {
        val main = launchMain()
        call(main.get(), water, "setAssessmentNotification", mapOf("channelId" to "assess", "id" to 500))
        call(main.get(), water, "setAssessmentList", mapOf("assessmentList" to list))
        // Set at 10:00, the first alarm falls a full day later at 10:00.
        assertEquals("17 10:00", at("assessmentPush"))
        main.pause().stop().destroy()
        // The clock moves to the alarm's time first, so the alarm the firing sets is one more day
        // ahead.
        setClock("2026-12-17T10:00")
        fire("assessmentPush")
        val n = notification(500)!!
        assertEquals(mapOf("notification_title" to "Calorie test", "notification_body" to "Count them",
            "notification_go" to app.getString(R.string.go), "notification_close" to app.getString(R.string.close)), viewTexts(n))
        // The shown count is kept per assessment id; calorie is the first entry, so it was posted
        // and counted once.
        assertEquals(1, prefs.getAssessmentPushShownCount("calorie"))
        assertEquals("18 10:00", at("assessmentPush"))

        tap(n, R.id.notification_go)
        // Relaunching MainActivity with the Intent the Go tap started lets Dart read the action it
        // carries.
        val tapped = launchMain(startedActivities().last()).get()
        // A Go-button tap reports isFromPush as false and passes on the assessment id.
        assertEquals(mapOf("action" to "jumpToAssessmentPage", "isFromPush" to false, "assessmentId" to "calorie"),
            call(tapped, water, "getWaterReminderAction").value)
        assertTrue("firebase test_calorie_push_go_click" in Start.events)
        // The same Notification object is tapped again after Go; Close cancels id 500 and records
        // its own event.
        tap(n, R.id.notification_close)
        assertNull(notification(500))
        assertTrue("firebase header_push_close_click_alarm" in Start.events)
    }

    @Test
    fun finishedAssessmentsAreSkippedAndNoneLeftSetsNoAlarm() {
        // Writes straight to the prefs, without Dart or an activity.
        prefs.setAssessmentPushDataList(list)
        prefs.addFinishedAssessmentId("calorie")
        AlarmReceiver.scheduleAssessmentAlarms(app)
        fire("assessmentPush")
        // Calorie is finished, so the next entry, sleep, is posted.
        assertEquals("Sleep test", notification(500)!!.extras.getString("android.title"))
        notifications().cancelAll()
        prefs.addFinishedAssessmentId("sleep")
        // With every assessment finished, firing posts nothing and sets no new alarm, as the next
        // two lines check.
        fire("assessmentPush")
        assertNull(notification(500))
        assertNull(alarm("assessmentPush"))
        // Text that is not valid JSON reads back as an empty list rather than throwing.
        prefs.setAssessmentPushDataList("[{not json")
        assertEquals(emptyList<AssessmentPushData>(), prefs.getAssessmentPushDataList())
    }

    @Test
    fun aWaterReminderPostedLaterLeavesTheAssessmentItsOwnTaps() {
        val main = launchMain().get()
        call(main, water, "showAssessmentNotification", mapOf("channelId" to "assess", "id" to 501, "title" to "T",
            "body" to "B", "button" to "Go", "closeButton" to "Close", "assessmentId" to "mood"))
        // The water reminder uses id 400, so it must not replace the pending intents of assessment
        // 501.
        WaterReminderPlugin.getOrCreateInstance(app).showNotification(false, "water", 400, "Drink up", "Now")
        // The assessment's body tap still routes to the assessment page after the water
        // notification is posted.
        sent(notification(501)!!.contentIntent)
        assertEquals("jumpToAssessmentPage", startedActivities().last().getStringExtra("water_reminder_action"))
        // Close cancels only its own id; the water notification at 400 stays.
        tap(notification(501)!!, R.id.notification_close)
        assertNull(notification(501))
        assertNotNull("the water reminder stays", notification(400))
    }

    @Test
    fun dartShowsOneAtOnceAndAMissingArgumentIsAnError() {
        val main = launchMain().get()
        val args = mapOf("channelId" to "assess", "id" to 501, "title" to "T", "body" to "B", "button" to "Go", "closeButton" to "Close")
        // Without assessmentId the call returns an error status and posts nothing.
        assertEquals("error", call(main, water, "showAssessmentNotification", args).status)
        assertNull(notification(501))
        call(main, water, "showAssessmentNotification", args + ("assessmentId" to "mood"))
        // A notification Dart shows records the _dart variant of the Go-click event once
        // MainActivity handles the tap.
        tap(notification(501)!!, R.id.notification_go)
        call(launchMain(startedActivities().last()).get(), water, "getWaterReminderAction")
        assertTrue("firebase header_push_go_click_dart" in Start.events)
    }
}
