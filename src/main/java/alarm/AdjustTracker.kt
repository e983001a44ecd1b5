/*
 * Bridges analytics event names to Adjust and reads the Adjust attribution that AttributionPrefs
 * stores. A fixed table maps event names to Adjust tokens. The attribution checks read the saved
 * network. Attribution itself is reported back through AnalyticsHub, so it reaches every tracker.
 */
package alarm

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import android.content.Context
import java.util.Locale

object AdjustTracker {

    // Adjust event token for each analytics event name
    private val eventTokens = mapOf(
        "noti_endfasting_alarm" to "4qtxhv",
        "noti_endfasting_header_chance" to "r7uatr",
        "noti_endfasting_header_end_click" to "uqud1a",
        "noti_endfasting_header_later_click" to "un6yb7",
        "noti_endfasting_header_skip_click" to "8wen0n",
        "noti_startfasting_alarm" to "wmhv8v",
        "noti_startfasting_header_chance" to "nuw213",
        "noti_startfasting_header_later_click" to "wiiclh",
        "noti_startfasting_header_skip_click" to "d3clym",
        "noti_startfasting_header_start_click" to "sos2ed",
        "noti_water_alarm" to "40s2jp",
        "noti_water_alarm_organic" to "qycfjd",
        "noti_water_header_chance" to "3x95uf",
        "noti_water_header_later_click" to "iowf4h",
        "noti_water_header_record_click" to "hewxxb",
        "noti_water_screen_chance" to "8tasbs",
        "noti_water_screen_show" to "5p3pmy",
        "toggle_fasting_end_click" to "wx8jr4",
        "toggle_fasting_start_click" to "yk4lcj",
        "toggle_water_click" to "3ynrp2"
    )

    fun trackAdjustEvent(eventName: String) {
        val token = eventTokens[eventName]
        // Names missing from the table are dropped silently, so only listed events ever reach
        // Adjust; AnalyticsHub relies on this when it sends every event here.
        if (token.isNullOrEmpty()) return
        Adjust.trackEvent(AdjustEvent(token))
    }

    fun isAdjustAttributed(context: Context): Boolean {
        // "NA" is the default AttributionPrefs returns when saveAttribution has never stored a
        // network.
        return AttributionPrefs.getNetwork(context) != "NA"
    }

    fun isAdjustOrganic(context: Context): Boolean {
        // With no saved attribution the user counts as organic; otherwise only the exact network
        // value "Organic" does.
        if (!isAdjustAttributed(context)) return true
        return AttributionPrefs.getNetwork(context) == "Organic"
    }

    fun trackAdjustAttribution(network: String) {
        // Example: "Google Ads" becomes adjust_attributed_googleads, which has no token, so it
        // reaches Firebase and AppsFlyer but not Adjust.
        val safeNetwork = network
            .replace(" ", "")
            .lowercase(Locale.ROOT)
        AnalyticsHub.logEvent("adjust_attributed_$safeNetwork")
    }
}
