package net.obnolin.hydro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainAppStartsAndMainActivityRegistersItsChannels() {
        assertTrue(RuntimeEnvironment.getApplication() is MainApp)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val channels = activity.flutterEngine!!.dartExecutor.channels
        assertTrue(channels.containsAll(listOf("net.obnolin/water_reminder", "net.obnolin/notification_shortcut")))
        assertEquals("success null", activity.flutterEngine!!.dartExecutor.callFromDart("net.obnolin/water_reminder", "getWaterReminderAction").toString())
    }
}
