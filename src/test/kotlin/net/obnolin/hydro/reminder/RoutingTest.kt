/*
 * Checks how MainActivity turns a notification tap into the action Dart reads. It reads the
 * water_reminder_action and push_origin extras: the origin can override the action and decides
 * which click event is recorded. A tap that arrives while MainActivity is running is pushed to
 * Dart as onWaterReminderAction and is also kept for getWaterReminderAction.
 */
package net.obnolin.hydro.reminder

import android.content.Intent
import net.obnolin.hydro.AppTest
import net.obnolin.hydro.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import start.Start

class RoutingTest : AppTest() {
    private val water = "net.obnolin/water_reminder"

    /**
     * A null argument leaves its extra out of the Intent.
     */
    private fun tapIntent(action: String?, origin: Int?) = Intent(app, MainActivity::class.java).apply {
        action?.let { putExtra("water_reminder_action", it) }
        origin?.let { putExtra("push_origin", it) }
    }

    @Test
    fun aTapWhileMainActivityRunsReachesDartWithTheSameMap() {
        val main = launchMain(tapIntent("recordWeight", 6))
        assertEquals("recordWeight", (call(main.get(), water, "getWaterReminderAction").value as Map<*, *>)["action"])
        // Origin 8 with an assessment id yields the jumpToAssessmentPage map with isFromPush
        // false.
        val assessment = tapIntent("jumpToAssessmentPage", 8).putExtra("assessment_id", "sleep")
        main.newIntent(assessment)
        // toDart holds only this message: the action from the first launch was read by Dart, not
        // pushed.
        assertEquals(listOf("net.obnolin/water_reminder onWaterReminderAction " +
            "{action=jumpToAssessmentPage, isFromPush=false, assessmentId=sleep}"), toDart)
        assertEquals(mapOf("action" to "jumpToAssessmentPage", "isFromPush" to false, "assessmentId" to "sleep"),
            call(main.get(), water, "getWaterReminderAction").value)
        assertTrue("firebase header_push_go_click_dart" in Start.events)
    }

    @Test
    fun theOriginDecidesTheActionAndTheClickEvent() {
        // Origin 0 turns even an assessment action into jumpToHome with the water click event.
        // Origins 4 and 5 give recordFasting with the start and end events, and origin 7 keeps
        // checkBodyStatus. Without an origin the action passes through and no click event is
        // recorded.
        val cases = listOf(
            Triple(tapIntent("jumpToAssessmentPage", 0), "jumpToHome", "noti_water_header_record_click"),
            Triple(tapIntent("jumpToHome", 4), "recordFasting", "noti_startfasting_header_start_click"),
            Triple(tapIntent("jumpToHome", 5), "recordFasting", "noti_endfasting_header_end_click"),
            Triple(tapIntent("checkBodyStatus", 7), "checkBodyStatus", "noti_bodystatus_header_end_click"),
            Triple(tapIntent("jumpToReminderSetting", null), "jumpToReminderSetting", null),
        )
        for ((intent, action, event) in cases) {
            Start.events.clear()
            val main = launchMain(intent)
            assertEquals(action, (call(main.get(), water, "getWaterReminderAction").value as Map<*, *>)["action"])
            // Only events containing "click" are compared, so other events the launch records are
            // ignored.
            assertEquals(listOfNotNull(event?.let { "firebase $it" }), Start.events.filter { "click" in it })
            main.pause().stop().destroy()
        }
        // With no action, origin 0 gives null; the origin changes only an action that is present.
        assertEquals(null, call(launchMain(tapIntent(null, 0)).get(), water, "getWaterReminderAction").value)
    }

    @Test
    fun onlyTheActionAssessmentIsAnAssessmentAction() {
        // Only the exact action "assessment" counts; jumpToAssessmentPage does not.
        assertEquals(true, call(launchMain(tapIntent("assessment", 8)).get(), water, "isAssessmentAction").value)
        assertEquals(false, call(launchMain(tapIntent("jumpToAssessmentPage", 8)).get(), water, "isAssessmentAction").value)
    }
}
