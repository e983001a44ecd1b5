/*
 * Checks that the manifest starts MainApp, that a launched MainActivity's engine registers both
 * the water-reminder and the shortcut channels, and that getWaterReminderAction answers with
 * success.
 */
package net.obnolin.hydro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun mainAppStartsAndMainActivityRegistersItsChannels() {
        assertTrue(app.javaClass == MainApp::class.java)
        val activity = launchMain().get()
        val channels = activity.flutterEngine!!.dartExecutor.channels
        assertTrue(channels.containsAll(listOf("net.obnolin/water_reminder", "net.obnolin/notification_shortcut")))
        assertEquals("success", call(activity, "net.obnolin/water_reminder", "getWaterReminderAction").status)
    }
}
