/*
 * Fans each event out to Firebase, AppsFlyer and Adjust; params reach Firebase only, and Adjust
 * gets only mapped names.
 */
package alarm

import net.obnolin.hydro.MainApp

object AnalyticsHub {
    fun logEvent(eventName: String, params: Map<String, String>? = null) {
        EventLogger.logEvent(eventName, params)
        AppsFlyerTracker.logEvent(MainApp.getAppContext(), eventName)
        AdjustTracker.trackAdjustEvent(eventName)
    }
}
