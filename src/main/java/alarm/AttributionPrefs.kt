/*
 * Persists attribution data in the private preferences file af_user_status_pref, which
 * OrganicPrefs also uses. saveAttribution writes the Adjust fields together, and they read back as
 * "NA" until saved. saveStatus keeps the AppsFlyer-side organic, media and attributed flags.
 * AdjustTracker and AppsFlyerTracker derive their organic checks from these reads.
 */
package alarm

import android.content.Context
import android.content.SharedPreferences

object AttributionPrefs {
    fun getNetwork(context: Context): String {
        return getPrefs(context).getString("key_adjust_network", "NA") ?: "NA"
    }

    fun getAdgroup(context: Context): String {
        return getPrefs(context).getString("key_adjust_adgroup", "NA") ?: "NA"
    }

    fun getCampaign(context: Context): String {
        return getPrefs(context).getString("key_adjust_campaign", "NA") ?: "NA"
    }

    fun getCreative(context: Context): String {
        return getPrefs(context).getString("key_adjust_creative", "NA") ?: "NA"
    }

    fun getReferrer(context: Context): String {
        return getPrefs(context).getString("key_adjust_referrer", "NA") ?: "NA"
    }

    fun getTrackerName(context: Context): String {
        return getPrefs(context).getString("key_adjust_trackerName", "NA") ?: "NA"
    }

    fun getTrackerToken(context: Context): String {
        return getPrefs(context).getString("key_adjust_trackerToken", "NA") ?: "NA"
    }

    fun getMediaSource(context: Context): String {
        // A media source that was never stored reads as an empty string.
        return getPrefs(context).getString("key_media_source", "") ?: "organic"
    }

    fun getMedia(context: Context): String {
        return getPrefs(context).getString("key_media", "") ?: ""
    }

    fun isAttributed(context: Context): Boolean {
        return getPrefs(context).getBoolean("key_is_attributed", false)
    }

    fun isOrganicUser(context: Context): Boolean {
        // Defaults to true, so a user with no saved status is treated as organic.
        return getPrefs(context).getBoolean("key_is_organic_user", true)
    }

    fun saveStatus(
        context: Context,
        organic: Boolean,
        media: String?,
        mediaSource: String?
    ) {
        val prefs = getPrefs(context)
        // Each field is written only when it differs from the stored value, and each write gets
        // its own asynchronous apply.
        if (isOrganicUser(context) != organic) {
            prefs.edit().putBoolean("key_is_organic_user", organic).apply()
        }
        if (getMedia(context) != media) {
            prefs.edit().putString("key_media", media).apply()
        }
        if (getMediaSource(context) != mediaSource) {
            prefs.edit().putString("key_media_source", mediaSource).apply()
        }
        // Runs on every call, so after the first saveStatus isAttributed stays true; nothing in
        // this object clears it.
        prefs.edit().putBoolean("key_is_attributed", true).apply()
    }

    fun saveAttribution(
        context: Context,
        network: String,
        campaign: String,
        trackerToken: String,
        trackerName: String,
        adgroup: String,
        creative: String,
        fbInstallReferrer: String
    ) {
        // All seven values go in one edit so they are applied together; the fbInstallReferrer
        // argument is stored under key_adjust_referrer and read back by getReferrer.
        getPrefs(context).edit()
            .putString("key_adjust_network", network)
            .putString("key_adjust_campaign", campaign)
            .putString("key_adjust_trackerName", trackerName)
            .putString("key_adjust_trackerToken", trackerToken)
            .putString("key_adjust_adgroup", adgroup)
            .putString("key_adjust_creative", creative)
            .putString("key_adjust_referrer", fbInstallReferrer)
            .apply()
    }

    private fun getPrefs(context: Context): SharedPreferences {
        // Using the application context keeps the lookup independent of the caller's lifetime.
        return context.applicationContext.getSharedPreferences(
            "af_user_status_pref",
            Context.MODE_PRIVATE
        )
    }
}
