/*
 * Manages MaxInterstitialAd instances per ad unit id: it creates them against the current
 * activity, loads and shows them, and forwards each callback to AdEventBridge with a parameter
 * map. All instances share this object as their listener, so failure counts, loaded revenue and
 * the chance label are kept in its maps and fields. Any failed load schedules retryLoad on the
 * main thread, with a delay that grows with that unit's failure count. A retried load that fails
 * calls onAdLoadFailed again, so retries repeat until the unit loads. Revenue from successful
 * loads ranks units in findBestAd, while show removes it and records the chance label carried by
 * later events.
 */
package app.ads

import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk

import kotlin.math.pow

import net.obnolin.hydro.MainApp

object InterstitialAdManager : MaxAdListener, MaxAdRevenueListener {
    /**
     * findBestAd uses this order as its fallback when no revenue-ranked ad is ready.
     */
    val preloadUnitIds = listOf(
        "49babe0e6dc64f78",
        "486a240686679933",
        "8818dd3081399b72",
    )

    val adsByUnitId = HashMap<String, MaxInterstitialAd>(4)
    val revenueByUnitId = HashMap<String, Double>(4)
    /**
     * Counts consecutive failed loads per unit; load and onAdLoaded reset it, and it sets the
     * backoff delay.
     */
    var failureCounts = HashMap<String, Int>(4)
    /**
     * Holds the label passed to the last show call. Every event's parameters carry it, so load
     * events after a show report that show's label until the next show.
     */
    var chanceLabel = "other"

    /**
     * Returns false also when no instance exists and there is no activity to create one.
     */
    fun isReady(adUnitId: String): Boolean = getOrCreateAd(adUnitId)?.isReady ?: false

    fun load(adUnitId: String) {
        // Resetting the count makes this unit's backoff start again at 2 seconds.
        failureCounts[adUnitId] = 0
        val ad = getOrCreateAd(adUnitId)

        if (ad != null && !ad.isReady) {
            log("InterstitialAd start load: $adUnitId")
            ad.loadAd()
        } else {
            log("InterstitialAd is already loaded")
        }
    }

    fun show(adUnitId: String, chance: String) {
        chanceLabel = chance
        val ad = getOrCreateAd(adUnitId)
        // The entry is removed before showing, so the ad being consumed is not ranked best again.
        revenueByUnitId.remove(adUnitId)
        ad?.showAd()
    }

    fun getCurrentAdUnitId(): String? = findBestAd()?.adUnitId

    private fun retryLoad(adUnitId: String) {
        val ad = getOrCreateAd(adUnitId)

        // A missing or already ready instance ends the retry chain without another load.
        if (ad == null || ad.isReady) return

        log("InterstitialAd retry load: $adUnitId")
        ad.loadAd()
    }

    // Creates the ad only when an activity is available; otherwise returns the cached ad or null.
    fun getOrCreateAd(adUnitId: String): MaxInterstitialAd? {
        var ad = adsByUnitId[adUnitId]
        val activity = AdEventBridge.instance.currentActivity()

        // A cached instance is returned even when no activity is current; a new one needs a
        // non-null activity.
        if (ad == null && activity != null) {
            ad = MaxInterstitialAd(adUnitId, AppLovinSdk.getInstance(MainApp.getAppContext()), activity).apply {
                setListener(this@InterstitialAdManager)
                setRevenueListener(this@InterstitialAdManager)
            }
            adsByUnitId[adUnitId] = ad
        }

        return ad
    }

    // Prefers the ready ad with the highest loaded revenue, else the first ready preload unit.
    fun findBestAd(): MaxInterstitialAd? {
        // With revenues A=0.01 and B=0.03, B wins if it is ready; otherwise the first ready
        // preload unit is used, not A.
        val bestAdUnitId = revenueByUnitId.entries.maxByOrNull { it.value }?.key
        val readyVisibleAds = if (bestAdUnitId == null) {
            emptyList()
        } else {
            adsByUnitId.values.filter { it.isReady && it.adUnitId == bestAdUnitId }
        }

        return readyVisibleAds.firstOrNull()
            ?: preloadUnitIds.firstOrNull { isReady(it) }?.let { getOrCreateAd(it) }
    }

    /**
     * adUnitId and error are added only when given, as onAdDisplayFailed does, while chance is
     * always added.
     */
    fun buildAdParams(ad: MaxAd, adUnitId: String? = null, error: MaxError? = null): Map<String, Any> {
        return mutableMapOf<String, Any>().apply {
            put(
                "ad",
                mapOf(
                    "adUnitId" to ad.adUnitId,
                    "format" to ad.format.label.lowercase(),
                    "networkName" to ad.networkName,
                    "networkPlacement" to ad.networkPlacement,
                    "revenue" to ad.revenue,
                    "revenuePrecision" to ad.revenuePrecision,
                    "dspName" to (ad.dspName ?: ""),
                    "creativeId" to (ad.creativeId ?: ""),
                    "dspId" to (ad.dspId ?: ""),
                ),
            )

            if (adUnitId != null) {
                put("adUnitId", adUnitId)
            }

            if (error != null) {
                put(
                    "error",
                    mapOf(
                        "code" to error.code,
                        "domain" to "MaxError",
                        "message" to error.message,
                    ),
                )
            }

            put("chance", chanceLabel)
        }
    }

    // Logging is disabled.
    fun log(text: String) {
    }

    override fun onAdLoaded(ad: MaxAd) {
        ad.adUnitId?.let {
            // A success clears the backoff for this unit and records the revenue that findBestAd
            // ranks by.
            failureCounts[it] = 0
            revenueByUnitId[it] = ad.revenue
        }

        log("InterstitialAd onAdLoaded: ${ad.adUnitId}, price: ${ad.revenue}")
        AdEventBridge.instance.send("onInterstitialAdLoaded", buildAdParams(ad))
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        log("InterstitialAd onAdLoadFailed: $adUnitId")
        val failureCount = (failureCounts[adUnitId] ?: 0) + 1
        failureCounts[adUnitId] = failureCount

        // Exponential backoff: 2^n seconds, capped at n = 6.
        val retryAttempt = minOf(6, failureCount)
        // The second failure waits 4000 ms and the fifth waits 32000 ms; from the sixth on, the
        // wait stays at 64000 ms.
        val delayMillis = 1000L * 2.0.pow(retryAttempt.toDouble()).toInt()
        Handler(Looper.getMainLooper()).postDelayed({ retryLoad(adUnitId) }, delayMillis)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        // Passes the unit id and error so the receiver gets both next to the ad fields.
        AdEventBridge.instance.send("onInterstitialAdDisplayFailed", buildAdParams(ad, ad.adUnitId, error))
    }

    override fun onAdDisplayed(ad: MaxAd) {
        log("InterstitialAd onAdDisplayed: ${ad.adUnitId}")
        AdEventBridge.instance.send("onInterstitialAdDisplayed", buildAdParams(ad))
    }

    override fun onAdClicked(ad: MaxAd) {
        log("InterstitialAd onAdClicked: ${ad.adUnitId}")
        AdEventBridge.instance.send("onInterstitialAdClicked", buildAdParams(ad))
    }

    override fun onAdHidden(ad: MaxAd) {
        log("InterstitialAd onAdClosed: ${ad.adUnitId}")
        AdEventBridge.instance.send("onInterstitialAdClosed", buildAdParams(ad))
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        log("InterstitialAd onAdRevenuePaid :${ad.revenue} USD")
        AdEventBridge.instance.send("onInterstitialAdRevenuePaid", buildAdParams(ad))
    }
}
