/*
 * Checks that AnalyticsHub.logEvent reaches Firebase at once and AppsFlyer later. Also checks that
 * remote config can ask for a suffixed copy of a chosen event.
 */
package alarm

import com.appsflyer.AppsFlyerLib
import net.obnolin.hydro.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import start.Start

class AnalyticsTest : AppTest() {
    @Test
    fun anEventGoesToFirebaseAndAppsFlyer() {
        AppsFlyerLib.getInstance().setDebugLog(true)
        AnalyticsHub.logEvent("toggle_water_click")
        idle()
        assertEquals(listOf("firebase toggle_water_click"), Start.events)
        val appsFlyerGotIt = { ShadowLog.getLogs().any { it.msg.endsWith("sendTrackingWithEvent: toggle_water_click") } }
        // The AppsFlyer send shows up in its debug log only later, so the check polls up to 50
        // times, 100 ms apart, idling between tries.
        repeat(50) { if (!appsFlyerGotIt()) Thread.sleep(100).also { idle() } }
        assertTrue(appsFlyerGotIt())
    }

    @Test
    fun remoteConfigAsksForASuffixedCopy() {
        config("testing_event_2" to " noti_water_alarm ", "testing_event_2_suffix" to "b", "testing_event_3" to "noti_weight_alarm")
        AnalyticsHub.logEvent("noti_water_alarm")
        AnalyticsHub.logEvent("noti_weight_alarm")
        // The padded name in testing_event_2 still matches, and its suffixed copy is logged first.
        // testing_event_3 has no suffix key, so it adds no copy.
        assertEquals(listOf("firebase noti_water_alarm_b", "firebase noti_water_alarm", "firebase noti_weight_alarm"), Start.events)
    }
}
