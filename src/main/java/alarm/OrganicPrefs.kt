/*
 * Stores an organic-feature flag in the same preferences file as AttributionPrefs, and decides
 * organic eligibility from that flag and the trackers' attribution.
 */
package alarm

import android.content.Context
import android.content.SharedPreferences

object OrganicPrefs {
    fun isOrganicFeatureEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean("key_is_organic_feature_enabled", false)
    }

    fun setOrganicFeatureEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit()
            .putBoolean("key_is_organic_feature_enabled", enabled)
            .apply()
    }

    fun isOrganicEligible(context: Context): Boolean {
        // Once the flag is set, eligibility is always false. Otherwise, being organic on both
        // Adjust and AppsFlyer qualifies; failing that, the RegionChecker result decides.
        if (isOrganicFeatureEnabled(context)) return false
        if (AdjustTracker.isAdjustOrganic(context) && AppsFlyerTracker.isAppsFlyerOrganic(context)) {
            return true
        }
        return RegionChecker.isChineseRegion(context)
    }

    private fun getPrefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(
            "af_user_status_pref",
            Context.MODE_PRIVATE
        )
    }
}
