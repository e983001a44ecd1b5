/*
 * Reads remote config feature flags, each with a fixed result when the read throws.
 */
package alarm

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object RemoteConfigFlags {

    fun isPreloadInterstitialEnabled(): Boolean {
        return try {
            FirebaseRemoteConfig.getInstance().getBoolean("preload_interstitial_chance")
        } catch (_: Exception) {
            false
        }
    }

    fun isOrganicPushBannerEnabled(): Boolean {
        // Only the exact string "true" enables it; a read failure also enables it.
        return try {
            FirebaseRemoteConfig.getInstance().getString("organic_push_banner_enabled")
        } catch (_: Exception) {
            "true"
        } == "true"
    }

    fun usesFlutterScreenPush(): Boolean {
        // Any value except the exact string "false" counts as enabled, and so does a read failure.
        return try {
            FirebaseRemoteConfig.getInstance().getString("screen_push_use_flutter")
        } catch (_: Exception) {
            "default"
        } != "false"
    }
}
