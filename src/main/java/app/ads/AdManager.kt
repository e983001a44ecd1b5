/*
 * Shows one AppLovin MAX ad view (MREC or banner) in a container the caller supplies, and reports
 * the view's loads and paid revenue to three event loggers. start stores the context, container
 * and format, then loadAdView builds the view, and MAX calls back into onAdLoaded and
 * onAdRevenuePaid. Ads begin on the "unlock" unit ids. An AdMob-served load schedules a check that
 * moves to the "lock" ids when no revenue arrived close to the show. MREC revenue is also kept in
 * SharedPreferences as capped lists and a counter, used to log eCPM and milestone events.
 */
package app.ads

import alarm.AnalyticsHub
import alarm.AppsFlyerTracker
import alarm.EventLogger
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.Locale
import kotlin.math.abs
import net.obnolin.hydro.MainApp

class AdManager internal constructor() : MaxAdViewAdListener, MaxAdRevenueListener {
    private var adView: MaxAdView? = null
    private var context: Context? = null
    private var adContainer: ViewGroup? = null
    private var adFormat: MaxAdFormat = MaxAdFormat.MREC
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays true until a reload check switches units. It selects the unlock ids in loadAdView, and
     * only start or reset sets it back to true.
     */
    private var firstAd = true
    val mrecLockUnitId = "YOUR_MREC_LOCK_AD_UNIT_ID"
    val mrecUnlockUnitId = "YOUR_MREC_UNLOCK_AD_UNIT_ID"
    val bannerLockUnitId = "YOUR_BANNER_LOCK_AD_UNIT_ID"
    val bannerUnlockUnitId = "YOUR_BANNER_UNLOCK_AD_UNIT_ID"
    /**
     * These hold the wall-clock times of the last AdMob revenue and the last AdMob load.
     * scheduleReload compares the gap between them, and 0 means nothing has been recorded yet.
     */
    private var lastRevenueMillis = 0L
    private var lastShowMillis = 0L

    fun start(
        context: Context,
        adFormat: MaxAdFormat,
        adContainer: ViewGroup
    ) {
        // Resetting firstAd makes every start begin again on the unlock unit ids.
        this.firstAd= true
        this.adContainer = adContainer
        this.context = context
        this.adFormat = adFormat
        loadAdView()
    }

    /**
     * Does nothing until start has supplied a container and a context. Each call creates and adds
     * a new view without removing the old one, so a caller that reloads must call destroyAdView
     * first, as scheduleReload does.
     */
    fun loadAdView() {
        val adc = adContainer
        val ctx = context
        if (adc == null) return
        if (ctx == null) return

        // For example, MREC with firstAd false gives mrecLockUnitId. Any format other than MREC is
        // treated as a banner.
        val unitId: String = if (adFormat == MaxAdFormat.MREC) {
            if (firstAd) mrecUnlockUnitId else mrecLockUnitId
        } else {
            if (firstAd) bannerUnlockUnitId else bannerLockUnitId
        }
        adView = MaxAdView(unitId, adFormat, ctx)
        adView?.setListener(this)
        adView?.setRevenueListener(this)

        // Fixed 300x250 dp size for every format
        val width = AppLovinSdkUtils.dpToPx(ctx, 300)
        val height = AppLovinSdkUtils.dpToPx(ctx, 250)
        val lp = FrameLayout.LayoutParams(width, height)
        adView?.layoutParams = lp

        adc.addView(adView)
        // Auto-refresh makes MAX load again on its own, so onAdLoaded and onAdRevenuePaid can fire
        // many times for one view.
        adView?.startAutoRefresh()
        adView?.loadAd()
    }

    /**
     * Also drops pending reload checks, so a posted runnable cannot rebuild a view after this.
     * start must be called again before loadAdView does anything.
     */
    fun reset() {
        destroyAdView()
        firstAd= true
        adContainer= null
        context= null
        adFormat= MaxAdFormat.MREC
        handler.removeCallbacksAndMessages(null)
    }

    fun destroyAdView() {
        adView?.stopAutoRefresh()
        adView?.destroy()
        adView = null
        // Removes every child of the container, not only the ad view.
        adContainer?.removeAllViews()
    }

    override fun onAdLoaded(ad: MaxAd) {
        val placementName = getAdPlacementName(ad)
        val orgSuffix = getOrgSuffix()
        EventLogger.logEvent("ad_banner_${placementName}_show${orgSuffix}",
            mapOf("vendor" to ad.networkName, "ad_unit_id" to ad.adUnitId))
        AppsFlyerTracker.logEvent(MainApp.getInstance(),"ad_banner_${placementName}_show${orgSuffix}")
        // Only AdMob loads record the show time and post a reload check, and each auto-refreshed
        // load posts another one.
        if(ad.networkName == "Google AdMob") {
            lastShowMillis = System.currentTimeMillis()
            AnalyticsHub.logEvent("admob_${if (adFormat == MaxAdFormat.MREC) "mrec" else "banner"}_show")
            scheduleReload()
        }
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        val placementName = getAdPlacementName(ad)
        val orgSuffix = getOrgSuffix()
        EventLogger.logEvent("ad_banner_${placementName}_revenue${orgSuffix}",
            mapOf("vendor" to ad.networkName, "ad_unit_id" to ad.adUnitId))
        AppsFlyerTracker.logRevenueEvent(MainApp.getInstance(),"ad_banner_${placementName}_revenue${orgSuffix}", ad.revenue)
        // Every revenue event is logged with its amount. AdMob MREC revenue also advances the
        // milestone counter. Revenue on the unlock MREC unit feeds the unlock list, and MREC
        // revenue from any network feeds the general MREC list.
        if(ad.networkName == "Google AdMob") {
            lastRevenueMillis = System.currentTimeMillis()
            AnalyticsHub.logEvent("admob_${if (adFormat == MaxAdFormat.MREC) "mrec" else "banner"}_revenue")
            if(adFormat == MaxAdFormat.MREC) {
                trackRevenueMilestone()
            }
        }
        if (ad.adUnitId == mrecUnlockUnitId) {
            recordUnlockRevenue(ad.revenue)
        }
        if (adFormat == MaxAdFormat.MREC) {
            recordMrecRevenue(ad.revenue)
        }
    }

    /**
     * Gives "" for MREC and "_org" for banners, so event names read like
     * "ad_banner_screen_lock_show" or "ad_banner_lock_show_org".
     */
    fun getOrgSuffix() = if (adFormat == MaxAdFormat.MREC) "" else "_org"

    fun getAdPlacementName(
       ad: MaxAd
    ) = if (this.adFormat == MaxAdFormat.MREC) {
        if (ad.adUnitId == mrecUnlockUnitId) "screen_unlock" else "screen_lock"
    } else {
        if (ad.adUnitId == bannerUnlockUnitId) "unlock" else "lock"
    }

    /**
     * Stores revenue times 1000, for example 0.0015 becomes "1.5". The list stops growing at 10
     * entries, so the checks at sizes 3 and 10 each run at most once until the preference is
     * cleared.
     */
    fun recordUnlockRevenue(revenue: Double) {
        val list = (getPrefs().getString("push_unlock_mrec_revenue_list", "")?:"").run { if (isEmpty()) emptyList() else split(", ") }
        if (list.size == 10) return
        val newList = list.toMutableList().apply {
            add((revenue * 1000).toString())
        }
        getPrefs().edit().putString("push_unlock_mrec_revenue_list", newList.joinToString(", ")).apply()
        if (newList.size == 3 || newList.size == 10) {
            val nums = newList.map { it.toDouble() }
            val averageRevenue = nums.sum() / newList.size
            // For country "us" the threshold is 1.0 × 1.2 = 1.2, so an average of 1.5 over three
            // entries logs "unlockmrec3_ecpm1.2". A country with no coefficient gives null, and
            // then only the below-threshold branch runs.
            val threshold = getEcpmCoefficient()?.times(1.2)
            log("DebugLogEvent averageRevenue :$averageRevenue, threshold: ${threshold ?: 1.2}")
            if (threshold != null && averageRevenue >= threshold) {
                AnalyticsHub.logEvent(if (newList.size == 3) "unlockmrec3_ecpm1.2" else "unlockmrec10_ecpm1.2")
            } else {
                log("DebugLogEvent ${if (newList.size == 3) "unlockmrec3_ecpm_below1.2" else "unlockmrec10_ecpm_below1.2"}")
            }
        }
    }

    /**
     * Works like recordUnlockRevenue but covers all MREC revenue, and it checks only once, at 10
     * entries.
     */
    fun recordMrecRevenue(revenue: Double) {
        val list = (getPrefs().getString("push_mrec_revenue_list", "")?:"").run { if (isEmpty()) emptyList() else split(", ") }
        if (list.size == 10) return
        val newList = list.toMutableList().apply {
            add((revenue * 1000).toString())
        }
        getPrefs().edit().putString("push_mrec_revenue_list", newList.joinToString(", ")).apply()
        if (newList.size == 10) {
            val nums = newList.map { it.toDouble() }
            val avg = nums.sum() / newList.size
            log("AdManager mrec average revenue: $avg")
            // Logs one event for each threshold the average meets. For example, an average of 0.27
            // logs eight events, from "mrec_ecpm_0.04" to "mrec_ecpm_0.25". Names use Double's
            // text form, so 1.0 gives "mrec_ecpm_1.0".
            ecpmThresholds.forEach { threshold ->
                if (avg >= threshold) {
                    AnalyticsHub.logEvent("mrec_ecpm_$threshold")
                }
            }
        }
    }

    fun trackRevenueMilestone() {
        // The count is saved and never reset here, so each milestone fires once. Counts past 80
        // are still stored but log nothing.
        val newCount = getPrefs().getInt("push_admob_mrec_revenue_count", 0) + 1
        getPrefs().edit().putInt("push_admob_mrec_revenue_count", newCount).apply()
        when (newCount) {
            1 -> AnalyticsHub.logEvent("admob_mrec_revenue_first")
            10 -> AnalyticsHub.logEvent("mrec10")
            20 -> AnalyticsHub.logEvent("mrec20")
            30 -> AnalyticsHub.logEvent("mrec30")
            50 -> AnalyticsHub.logEvent("mrec50")
            80 -> AnalyticsHub.logEvent("mrec80")
        }
    }

    fun scheduleReload() {
        // A blank or non-numeric remote config value throws NumberFormatException, and the delay
        // falls back to 3000 ms.
        val delay = try {
            FirebaseRemoteConfig.getInstance().getString("mrec_revenue_delay_milliseconds").toInt()
        } catch (e: Exception) { 3000 }
        handler.postDelayed({
            // Switch to the lock ad units when no revenue followed the show within the delay
            if (abs(lastRevenueMillis - lastShowMillis) > delay) {
                // For example, a show at 10000 with revenue at 10400 and a delay of 3000 gives a
                // gap of 400, so nothing changes. With no revenue yet, lastRevenueMillis is 0, the
                // gap exceeds the delay, and the view switches to the lock units.
                this.firstAd = false
                destroyAdView()
                loadAdView()
            }
        }, delay.toLong())
    }

    fun getEcpmCoefficient(): Double? {
        // Uses the country of the first configured locale, so it follows the device language
        // settings. An empty country falls through to null.
        val country = getLocale(MainApp.getInstance()).country.lowercase()
        // Any country not listed returns null, which stops the unlock eCPM event. "in" gives
        // 1.0/12, about 0.083.
        val coefficient = when (country) {
            "au", "nz" -> 0.5
            "br", "mx", "za" -> 0.15
            "my" -> 0.125
            "ph" -> 0.1
            "in" -> 1.0/12
            "ca", "de", "gb" -> 0.6
            "us" -> 1.0
            else -> null
        }
        log("AdManager getEcpmCoefficientByCountry, country:$country, coefficient:$coefficient")
        return coefficient
    }

    fun getPrefs(): SharedPreferences {
        // All saved lists and the counter live in this one private preferences file.
        return MainApp.getInstance().applicationContext.getSharedPreferences("screen_push_ad_prefs", Context.MODE_PRIVATE)
    }

    private val ecpmThresholds = listOf(0.04, 0.05, 0.08, 0.1,0.12, 0.16, 0.2, 0.25, 0.3, 0.35, 0.4, 0.5, 0.6, 0.7, 0.8, 1.0)

    fun log(str: String) {
        // Logging is disabled
    }

    override fun onAdClicked(ad: MaxAd) {}
    override fun onAdDisplayed(ad: MaxAd) {}
    override fun onAdHidden(ad: MaxAd) {}

    override fun onAdCollapsed(ad: MaxAd) {}
    override fun onAdExpanded(ad: MaxAd) {}

    /**
     * On API 24 and above this reads the first entry of the locale list. Older versions use the
     * single locale field.
     */
    fun getLocale(context: Context): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            context.resources.configuration.locale
        }
    }

    companion object InstanceProvider {
        /**
         * The instance holds the Context passed to start, which this suppression covers. reset
         * sets that Context back to null.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: AdManager? = null

        /**
         * The lock is taken only when no instance is seen, and the field is read again inside the
         * lock before a new manager is created.
         */
        fun getOrCreate(): AdManager {
            var localInstance = instance
            if (localInstance == null) {
                synchronized(this) {
                    localInstance = instance
                    if (localInstance == null) {
                        val newInstance = AdManager()
                        instance = newInstance
                        return newInstance
                    }
                }
            }
            return localInstance!!
        }
    }

}
