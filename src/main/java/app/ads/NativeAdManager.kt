package app.ads

import alarm.EventLogger
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxNetworkResponseInfo
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import net.obnolin.hydro.MainApp

/**
 * Keeps one loader per ad unit id, a first-in-first-out cache of loaded ads per unit, and a queue
 * of views that asked for an ad before one was ready; the loader callbacks land back here, so
 * loading, caching and rendering all meet in these three maps.
 */
class NativeAdManager : MaxNativeAdListener(), MaxAdRevenueListener {
    /**
     * Set from the view on each successful render and cleared on detach; every later event payload
     * carries it, or an empty string when null.
     */
    var adChance: String? = null
    var loaders = mutableMapOf<String, MaxNativeAdLoader>()
    var loadedAds = mutableMapOf<String, MutableList<MaxAd>>()
    /**
     * Each view appears at most once per unit, because renderAd checks before adding.
     */
    var pendingAdViews = mutableMapOf<String, MutableList<AdContainer>>()

    companion object {
        // One shared instance, reachable from Java either as a static field or through
        // getInstance.
        @JvmField
        val instance = NativeAdManager()

        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * Drops the view from the waiting queue of every unit, so a later load never renders into a
     * view that is gone, then frees the ad it was showing.
     */
    fun detachAdView(adView: AdContainer) {
        adChance = null
        pendingAdViews.forEach { pendingAdViews[it.key]?.remove(adView) }
        destroyAd(adView)
    }

    /**
     * Does nothing if the view holds no ad or no loader exists for that ad's unit id.
     */
    fun destroyAd(adView: AdContainer) {
        adView.loadedAd()?.also {
            loaders[it.adUnitId]?.destroy(it)
            log("Destroy ad ${it.hashCode()}, creativeId: ${it.creativeId}, dspName: ${it.dspName}, networkName: ${it.networkName}")
        }
    }

    /**
     * Each of the three sections is optional, so passing all nulls returns an empty map; null DSP
     * fields become empty strings.
     */
    fun buildAdParams(ad: MaxAd?, adUnitId: String?, maxError: MaxError?): Map<String, Any> {
        val params = mutableMapOf<String, Any>()

        ad?.also {
            params["ad"] = mapOf(
                "adUnitId" to it.adUnitId,
                "format" to it.format.label.lowercase(),
                "networkName" to it.networkName,
                "networkPlacement" to it.networkPlacement,
                "revenue" to it.revenue,
                "revenuePrecision" to it.revenuePrecision,
                "dspName" to (it.dspName ?: ""),
                "dspId" to (it.dspId ?: ""),
                "adChance" to (adChance ?: ""),
            )
        }

        adUnitId?.also { params["adUnitId"] = it }

        maxError?.also {
            params["error"] = mapOf(
                "code" to it.code,
                "domain" to "MaxError",
                "message" to it.message
            )
        }

        return params
    }

    fun hasLoadedAd(adUnitId: String): Boolean {
        val ads = loadedAds[adUnitId]
        return !(ads.isNullOrEmpty())
    }

    fun loadAd(adUnitId: String) {
        // A cached ad is ready, so no new request is made until renderAd uses it up.
        if (hasLoadedAd(adUnitId)) return

        if (loaders.none { it.key == adUnitId }) {
            val loader = MaxNativeAdLoader(adUnitId, MainApp.getInstance().applicationContext)
            // Both listeners point back to this object, which is how loaded, failed, expired,
            // clicked and revenue events reach the maps above.
            loader.setNativeAdListener(this)
            loader.setRevenueListener(this)
            loaders[adUnitId] = loader
        }

        loaders[adUnitId]?.loadAd()
    }

    fun logBiddingFailures(waterfall: MaxAdWaterfallInfo?) {
        // Only AdMob responses that were bidding and failed to load are reported, one event each.
        waterfall?.networkResponses?.filter {
            it.mediatedNetwork?.name == "AdMob" &&
                    it.isBidding &&
                    it.adLoadState == MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD
        }?.forEach {
            // A missing placement id falls back to "other", giving "admob_load_failed_other".
            val placement = it.credentials?.getString("placement_id")?.takeLast(4) ?: "other"
            val name = "admob_load_failed_$placement"
            // With error code 3 and message "No fill" this gives "3#No fill"; with no error at all
            // it gives "000#null".
            val reason = "${it.error?.code ?: "000"}#${it.error?.message ?: "null"}"
            EventLogger.logEvent(name, mapOf("reason" to reason))
        }
    }

    fun renderAd(adUnitId: String, adView: AdContainer): Boolean {
        if (hasLoadedAd(adUnitId)) {
            // Takes the oldest cached ad, and frees the view's earlier ad before rendering the new
            // one into it.
            loadedAds[adUnitId]?.removeFirstOrNull()?.also { ad ->
                destroyAd(adView)
                loaders[adUnitId]?.render(adView.nativeAdView(), ad)
                log("Render ad ${ad.hashCode()}, creativeId: ${ad.creativeId}, dspName: ${ad.dspName}, networkName: ${ad.networkName}")
                adView.setLoadedAd(ad)
                adChance = adView.adChance()
                adView.setAdParams(buildAdParams(ad, adUnitId, null))
                return true
            }
        }

        // With nothing cached, the view waits in the queue and false is returned; onNativeAdLoaded
        // serves it later.
        if (pendingAdViews[adUnitId] == null) {
            pendingAdViews[adUnitId] = mutableListOf()
        }
        pendingAdViews[adUnitId]?.also {
            if (!it.contains(adView)) {
                it.add(adView)
            }
        }

        return false
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        AdEventBridge.instance.send("onNativeAdRevenuePaid", buildAdParams(ad, ad.adUnitId, null))
    }

    override fun onNativeAdClicked(ad: MaxAd) {
        AdEventBridge.instance.send("onNativeAdClicked", buildAdParams(ad, ad.adUnitId, null))
    }

    override fun onNativeAdExpired(ad: MaxAd) {
        // Removing it from the cache keeps renderAd from handing out an expired ad.
        loadedAds[ad.adUnitId]?.remove(ad)
        loaders[ad.adUnitId]?.destroy(ad)
        log("Destroy expired ad ${ad.creativeId}, unit id: ${ad.adUnitId}")
        AdEventBridge.instance.send("onNativeAdExpired", buildAdParams(ad, ad.adUnitId, null))
    }

    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
        AdEventBridge.instance.send("onNativeAdLoadFailed", buildAdParams(null, adUnitId, error))
        logBiddingFailures(error.waterfall)
    }

    override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
        // New ads go to the back of the cache, so renderAd always uses the oldest first.
        if (loadedAds[ad.adUnitId] == null) loadedAds[ad.adUnitId] = mutableListOf()
        loadedAds[ad.adUnitId]?.add(ad)

        pendingAdViews[ad.adUnitId]?.also {
            if (it.isNotEmpty()) {
                // The view leaves the queue before renderAd runs; the cache now holds at least one
                // ad, so renderAd renders it and returns true instead of queueing the view again.
                val adView = it.removeFirstOrNull()
                if (adView != null) {
                    renderAd(ad.adUnitId, adView)
                }
            }
        }

        // Sent after any render above, so adChance here may already be the value from the view
        // that was just served.
        AdEventBridge.instance.send("onNativeAdLoaded", buildAdParams(ad, ad.adUnitId, null))

        logBiddingFailures(ad.waterfall)
    }

    fun log(message: String) {
    }
}
