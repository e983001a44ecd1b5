/*
 * Wraps the AppsFlyer SDK for event and revenue logging, and answers AppsFlyer attribution
 * questions from the flags that AttributionPrefs.saveStatus keeps.
 */
package alarm

import android.content.Context
import com.appsflyer.AppsFlyerLib
import java.util.Locale

object AppsFlyerTracker {

    fun logEvent(context: Context, eventName: String, params: Map<String, Any>? = null) {
        AppsFlyerLib.getInstance().logEvent(context, eventName, params)
    }

    fun isAppsFlyerAttributed(context: Context): Boolean {
        return AttributionPrefs.isAttributed(context)
    }

    fun isAppsFlyerOrganic(context: Context): Boolean {
        // Until saveStatus has run, the user counts as organic whatever the stored organic flag
        // says.
        if (!isAppsFlyerAttributed(context)) return true
        return AttributionPrefs.isOrganicUser(context)
    }

    fun trackMediaSource(mediaSource: String) {
        // Spaces are stripped and the name lowercased: "Facebook Ads" gives
        // af_attributed_facebookads, which is sent through AnalyticsHub to all trackers.
        val safeMedia = mediaSource
            .replace(" ", "")
            .lowercase(Locale.ROOT)
        AnalyticsHub.logEvent("af_attributed_$safeMedia")
    }

    fun logRevenueEvent(context: Context, eventName: String, revenueUsd: Double) {
        AppsFlyerLib.getInstance().logEvent(
            context,
            eventName,
            mapOf(
                "af_revenue" to revenueUsd,
                "af_currency" to "USD"
            )
        )
    }
}
