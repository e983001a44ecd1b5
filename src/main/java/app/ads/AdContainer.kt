/*
 * Lets NativeAdManager treat any screen as an ad slot: it renders into nativeAdView, swaps the ad
 * the container holds, and reads its chance label.
 */
package app.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdView

/** The view a native ad is rendered into; the screen that shows the ad hands it to NativeAdManager. */
interface AdContainer {
    fun loadedAd(): MaxAd?
    fun setLoadedAd(ad: MaxAd?)
    fun nativeAdView(): MaxNativeAdView
    fun adChance(): String?
    fun setAdParams(params: Map<String, Any>)
}
