/*
 * Keeps one MaxAppOpenAd per ad unit id, loads and shows these ads, and forwards their load,
 * click, display and revenue callbacks to AdEventBridge as parameter maps. getOrCreateAd registers
 * this object as both listener and revenue listener on every ad it creates, so all units share the
 * callbacks below and the shared retry state. preload turns retries on for the first preload unit.
 * Each failed load of that unit schedules retryLoad on the main thread after a growing delay,
 * until any load succeeds or cancelRetry runs. The revenue of each loaded unit feeds findBestAd,
 * and show drops that unit's entry.
 */
package app.ads

import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd

import kotlin.math.pow

import net.obnolin.hydro.MainApp

object AppOpenAdManager : MaxAdListener, MaxAdRevenueListener {
    /**
     * Order matters here. findBestAd falls back to the first ready entry, and only the first entry
     * is retried after a failed load; preload loads that same id.
     */
    val preloadUnitIds = listOf(
        "3cf1be0639d0c705",
        "23aae55bc3697499",
    )

    /**
     * getOrCreateAd fills this map lazily, and each unit's instance is then reused for every later
     * load and show.
     */
    val adsByUnitId = HashMap<String, MaxAppOpenAd>(4)
    /**
     * Holds the revenue reported by the last successful load of each unit, which show clears for
     * that unit.
     */
    val revenueByUnitId = HashMap<String, Double>(4)
    /**
     * preload sets this, and onAdLoaded or cancelRetry clears it; onAdLoadFailed schedules retries
     * only while it is true.
     */
    var retryEnabled = false
    /**
     * Counts the failed loads since the last success or cancel, and sets the backoff delay.
     */
    var retryCount = 0

    fun isReady(adUnitId: String): Boolean = getOrCreateAd(adUnitId).isReady

    fun preload() {
        retryEnabled = true
        val ad = getOrCreateAd("3cf1be0639d0c705")

        if (!ad.isReady) {
            log("AppOpenAd start preload: 3cf1be0639d0c705")

            // A non-zero count means a retry is already scheduled, so preload only re-enables
            // retries and leaves the load to that retry.
            if (retryCount == 0) {
                ad.loadAd()
            }
        } else {
            log("AppOpenAd is already loaded")
        }
    }

    fun load(adUnitId: String) {
        val ad = getOrCreateAd(adUnitId)

        if (!ad.isReady) {
            log("AppOpenAd start load: $adUnitId")
            ad.loadAd()
        } else {
            log("AppOpenAd is already loaded")
        }
    }

    fun show(adUnitId: String) {
        val ad = getOrCreateAd(adUnitId)
        // The entry is removed before showing, so the ad being consumed is not ranked best again
        // by its old revenue.
        revenueByUnitId.remove(adUnitId)
        ad.showAd()
    }

    fun getBestAdUnitId(): String? = findBestAd()?.adUnitId

    fun getOrCreateAd(adUnitId: String): MaxAppOpenAd {
        return adsByUnitId.getOrPut(adUnitId) {
            MaxAppOpenAd(adUnitId, MainApp.getAppContext()).apply {
                setListener(this@AppOpenAdManager)
                setRevenueListener(this@AppOpenAdManager)
            }
        }
    }

    // Prefers the ready ad with the highest loaded revenue, else the first ready preload unit.
    fun findBestAd(): MaxAppOpenAd? {
        // With revenues A=0.02 and B=0.05, B is chosen; if B is not ready, the preload fallback
        // below is used rather than A.
        val bestAdUnitId = revenueByUnitId.entries.maxByOrNull { it.value }?.key
        val readyVisibleAds = if (bestAdUnitId == null) {
            emptyList()
        } else {
            adsByUnitId.values.filter { it.isReady && it.adUnitId == bestAdUnitId }
        }

        return readyVisibleAds.firstOrNull()
            ?: preloadUnitIds.firstOrNull { isReady(it) }?.let { getOrCreateAd(it) }
    }

    private fun retryLoad(adUnitId: String) {
        val ad = getOrCreateAd(adUnitId)

        // Returning here ends the retry chain, because no further load means no further
        // onAdLoadFailed.
        if (!retryEnabled || ad.isReady) return

        log("AppOpenAd retry load: $adUnitId")
        ad.loadAd()
    }

    fun buildAdParams(ad: MaxAd): Map<String, Any> {
        val params = mutableMapOf<String, Any>()
        // Null DSP fields become empty strings because the map holds only non-null values.
        params["ad"] = mapOf(
            "adUnitId" to ad.adUnitId,
            "format" to ad.format.label.lowercase(),
            "networkName" to ad.networkName,
            "networkPlacement" to ad.networkPlacement,
            "revenue" to ad.revenue,
            "revenuePrecision" to ad.revenuePrecision,
            "dspName" to (ad.dspName ?: ""),
            "creativeId" to (ad.creativeId ?: ""),
            "dspId" to (ad.dspId ?: ""),
        )
        return params
    }

    fun cancelRetry() {
        log("cancelAppOpenRetry")
        retryCount = 0
        retryEnabled = false
    }

    // Logging is disabled.
    fun log(text: String) {
    }

    override fun onAdLoaded(ad: MaxAd) {
        retryCount = 0
        retryEnabled = false
        log("AppOpenAd onAdLoaded: ${ad.adUnitId}, ecpm: ${ad.revenue}")
        ad.adUnitId?.let { revenueByUnitId[it] = ad.revenue }
        AdEventBridge.instance.send("onAppOpenAdLoaded", buildAdParams(ad))
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        log("AppOpenAd onAdLoadFailed: $adUnitId")

        // Only the first preload unit is retried, and only while retries are enabled; load
        // failures of any other unit are dropped.
        if (!retryEnabled || adUnitId != preloadUnitIds.firstOrNull()) return

        retryCount += 1

        // Exponential backoff: 2^n seconds, capped at n = 6.
        val retryAttempt = minOf(6, retryCount)
        // A retryCount of 1 gives 2000 ms and 3 gives 8000 ms, while 6 or more stays at 64000 ms.
        val delayMillis = 1000L * 2.0.pow(retryAttempt.toDouble()).toInt()

        // Posting to the main looper runs retryLoad on the main thread.
        Handler(Looper.getMainLooper()).postDelayed({ retryLoad(adUnitId) }, delayMillis)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
    }

    override fun onAdClicked(ad: MaxAd) {
        log("AppOpenAd onAdClicked: ${ad.adUnitId}")
        AdEventBridge.instance.send("onAppOpenAdClicked", buildAdParams(ad))
    }

    override fun onAdDisplayed(ad: MaxAd) {
        log("AppOpenAd onAdDisplayed: ${ad.adUnitId}")
        AdEventBridge.instance.send("onAppOpenAdDisplayed", buildAdParams(ad))
    }

    override fun onAdHidden(ad: MaxAd) {
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        log("AppOpenAd onAdRevenuePaid adUnitId: ${ad.adUnitId} revenue: ${ad.revenue} USD")
        AdEventBridge.instance.send("onAppOpenAdRevenuePaid", buildAdParams(ad))
    }
}
