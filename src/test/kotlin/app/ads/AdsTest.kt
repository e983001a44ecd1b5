/*
 * Exercises the ad managers against hand-made SDK objects. fake builds interface proxies that
 * answer getters from a map. Subclasses of MaxAppOpenAd, MaxInterstitialAd and MaxNativeAdLoader
 * record their load times in loads and take readiness from ready. The tests then call the
 * managers' callbacks directly. They read the Firebase events from Start.events, the Dart calls
 * from toDart, and let scheduled retries run with passSeconds.
 */
package app.ads

import android.content.Intent
import android.os.SystemClock
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxMediatedNetworkInfo
import com.applovin.mediation.MaxNetworkResponseInfo
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxAppOpenAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinSdk
import com.obnolin.health.fasting.R
import io.flutter.embedding.android.FlutterActivity
import java.lang.reflect.Proxy
import net.obnolin.hydro.AppTest
import net.obnolin.hydro.reminder.AndroidWaterReminderActivity
import net.obnolin.hydro.reminder.FlutterWaterReminderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import start.Start

/** An SDK interface whose getters answer from the map (getAdUnitId from "adUnitId"), as the ad network fills it. */
private inline fun <reified T> fake(vararg answers: Pair<String, Any?>): T {
    // Keyed by property name, without the get or is prefix.
    val map = answers.toMap()
    // equals and hashCode go by identity, so fakes behave in maps and sets. Any other method drops
    // get or is and lowercases the first letter, so getAdUnitId reads adUnitId and isBidding reads
    // bidding. An unanswered primitive getter returns 0, 0.0, 0L or false, because null cannot be
    // unboxed into a primitive return. An unanswered object getter returns null.
    return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, m, args ->
        when (m.name) {
            "equals" -> proxy === args!![0]
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "fake $map"
            else -> map[m.name.removePrefix("get").removePrefix("is").replaceFirstChar { it.lowercase() }]
                ?: mapOf(Double::class.javaPrimitiveType to 0.0, Boolean::class.javaPrimitiveType to false,
                    Int::class.javaPrimitiveType to 0, Long::class.javaPrimitiveType to 0L)[m.returnType]
        }
    } as T
}

/**
 * Revenue is 0.0 unless given, and every other getter of the fake answers null or zero.
 */
private fun ad(unit: String, format: MaxAdFormat, network: String = "AppLovin", revenue: Double = 0.0): MaxAd =
    fake("adUnitId" to unit, "format" to format, "networkName" to network, "revenue" to revenue)

class AdsTest : AppTest() {
    // Uptime milliseconds of each load the fake ads were asked for, in call order.
    private val loads = mutableListOf<Long>()
    // Unit ids whose fakes report isReady true; tests add and remove ids to change readiness.
    private var ready = mutableSetOf<String>()

    // Registering the fake in adsByUnitId lets AppOpenAdManager find it under its unit id.
    private fun fakeAppOpen(unit: String) = object : MaxAppOpenAd(unit, app) {
        override fun loadAd() { loads += SystemClock.uptimeMillis() }
        override fun isReady() = unit in ready
    }.also { AppOpenAdManager.adsByUnitId[unit] = it }

    /** The seconds from each of seven failures in a row to the load that retries it. */
    private fun retryDelays(fail: () -> Unit) = (1..7).map {
        val failed = SystemClock.uptimeMillis()
        fail()
        // 64 s is at least the longest delay, so each round's retry has run before loads.last() is
        // read. A round that fails at 10 s and retries at 18 s reports 8. A shorter wait would
        // read the previous round's load.
        passSeconds(64)
        (loads.last() - failed) / 1000
    }

    @Test
    fun eventsGoToTheEngineWhoseActivityWasAttachedLast() {
        // Launching the main screen attaches its bridge, so that bridge answers instance.
        val main = launchMain().get()
        assertSame(main, AdEventBridge.instance.currentActivity())
        val intent = FlutterActivity.CachedEngineIntentBuilder(FlutterWaterReminderActivity::class.java, "waterReminderEngine").build(app)
        // The reminder screen runs on the engine MainApp cached, and attaching it moves that
        // engine's bridge to the end of the list.
        val screen = Robolectric.buildActivity(FlutterWaterReminderActivity::class.java, intent).setup()
        assertSame(screen.get(), AdEventBridge.instance.currentActivity())
        AppOpenAdManager.onAdClicked(ad("u1", MaxAdFormat.APP_OPEN))
        // single() shows the click reached only the front engine's channel, with the ad's fields
        // as a map.
        assertTrue(toDart.single().startsWith("net.obnolin/ad_event onAppOpenAdClicked {ad={adUnitId=u1, format=appopen"))
        // Detaching clears the screen bridge's activity, so instance skips that bridge and falls
        // back to the main screen's.
        screen.pause().stop().destroy()
        assertSame(main, AdEventBridge.instance.currentActivity())
    }

    @Test
    fun theReminderScreensAdLogsItsShowAndMovesToTheLockUnitWithoutRevenue() {
        alarm.AttributionPrefs.saveStatus(app, false, null, "paid")
        val screen = Robolectric.buildActivity(AndroidWaterReminderActivity::class.java).setup().get()
        val container = screen.findViewById<ViewGroup>(R.id.mrecAdContainer)
        // The screen adds its MREC view as the container's first child.
        val view = container.getChildAt(0) as MaxAdView
        val dp = app.resources.displayMetrics.density
        // 300 by 250 dp in pixels (900 by 750 at density 3), on the unlock unit.
        assertEquals(listOf("YOUR_MREC_UNLOCK_AD_UNIT_ID", (300 * dp).toInt(), (250 * dp).toInt()),
            listOf(view.adUnitId, view.layoutParams.width, view.layoutParams.height))
        val manager = AdManager.getOrCreate()
        // Cleared so that only the events of this load are compared.
        Start.events.clear()
        manager.onAdLoaded(ad(view.adUnitId, MaxAdFormat.MREC, "Google AdMob"))
        // A load logs the screen's show event first, then a show event named after the network.
        assertEquals(listOf("firebase ad_banner_screen_unlock_show", "firebase admob_mrec_show"), Start.events)
        passSeconds(2)
        // Revenue arrives 2 s after the load, so the view stays in place and the first-revenue
        // event is logged.
        manager.onAdRevenuePaid(ad(view.adUnitId, MaxAdFormat.MREC, "Google AdMob", 0.001))
        passSeconds(2)
        assertSame("revenue followed", view, container.getChildAt(0))
        assertTrue("firebase admob_mrec_revenue_first" in Start.events)

        // Remote config sets the wait for revenue to 5000 ms, and the next load brings no revenue.
        config("mrec_revenue_delay_milliseconds" to "5000")
        passSeconds(10)
        manager.onAdLoaded(ad(view.adUnitId, MaxAdFormat.MREC, "Google AdMob"))
        passSeconds(4)
        // At 4 s the unlock view is still shown; one more second replaces it with a view on the
        // lock unit.
        assertSame(view, container.getChildAt(0))
        passSeconds(1)
        assertEquals("YOUR_MREC_LOCK_AD_UNIT_ID", (container.getChildAt(0) as MaxAdView).adUnitId)
    }

    @Test
    fun ecpmRules() {
        val manager = AdManager.getOrCreate()
        // (0.0010 + 0.0015 + 0.0011) / 3 = 0.0012 per impression, or 1.2 per thousand, which logs
        // unlockmrec3_ecpm1.2.
        listOf(0.0010, 0.0015, 0.0011).forEach { manager.recordUnlockRevenue(it) }
        assertEquals("an average of 1.2 for us", listOf("firebase unlockmrec3_ecpm1.2"), Start.events)
        Start.events.clear()
        // The ten values now total 0.0043, an average of 0.43 per thousand, and nothing is logged.
        repeat(7) { manager.recordUnlockRevenue(0.0001) }
        assertEquals("an average of 0.43 for ten", emptyList<String>(), Start.events)
        // At 0.27 per thousand, every threshold from 0.04 to 0.25 is logged once, in ascending
        // order.
        repeat(10) { manager.recordMrecRevenue(0.00027) }
        assertEquals(listOf(0.04, 0.05, 0.08, 0.1, 0.12, 0.16, 0.2, 0.25).map { "firebase mrec_ecpm_$it" }, Start.events)
        Start.events.clear()
        // The first call logs the first-revenue event and the tenth logs mrec10; the calls in
        // between log nothing.
        repeat(10) { manager.trackRevenueMilestone() }
        assertEquals(listOf("firebase admob_mrec_revenue_first", "firebase mrec10"), Start.events)
    }

    @Test
    fun appOpenPreloadsOnceRetriesWithBackoffAndReportsToDart() {
        launchMain()
        fakeAppOpen("3cf1be0639d0c705")
        // preload asks the registered fake for exactly one load.
        AppOpenAdManager.preload()
        assertEquals(1, loads.size)
        val failure = fake<MaxError>("code" to -1)
        // Each failure in a row doubles the delay from 2 s, and the delay is capped at 64 s.
        assertEquals(listOf(2L, 4, 8, 16, 32, 64, 64), retryDelays { AppOpenAdManager.onAdLoadFailed("3cf1be0639d0c705", failure) })
        AppOpenAdManager.onAdLoadFailed("3cf1be0639d0c705", failure)
        // The retry scheduled by the eighth failure is cancelled and never loads, so loads holds
        // the preload plus seven retries.
        AppOpenAdManager.cancelRetry()
        passSeconds(64)
        assertEquals(8, loads.size)
        AppOpenAdManager.onAdRevenuePaid(ad("3cf1be0639d0c705", MaxAdFormat.APP_OPEN, revenue = 0.02))
        // Revenue paid is forwarded to Dart with the ad's fields, unit id first.
        assertTrue(toDart.single().contains("onAppOpenAdRevenuePaid {ad={adUnitId=3cf1be0639d0c705, format=appopen, networkName=AppLovin"))
    }

    @Test
    fun theBestAppOpenUnitIsTheReadyOneWithTheHighestRevenueElseTheFirstReadyPreloadUnit() {
        listOf("3cf1be0639d0c705", "23aae55bc3697499", "other").forEach { fakeAppOpen(it) }
        // No fake is ready yet, so there is no best unit.
        assertNull(AppOpenAdManager.getBestAdUnitId())
        ready += listOf("23aae55bc3697499", "other")
        AppOpenAdManager.onAdLoaded(ad("other", MaxAdFormat.APP_OPEN, revenue = 0.05))
        AppOpenAdManager.onAdLoaded(ad("23aae55bc3697499", MaxAdFormat.APP_OPEN, revenue = 0.01))
        // other, with revenue 0.05, beats 23bf473544c8879e with 0.01.
        assertEquals("other", AppOpenAdManager.getBestAdUnitId())
        AppOpenAdManager.show("other")
        // Once other is shown, its revenue no longer counts even though its fake still reports
        // ready, so the other ready unit wins.
        assertEquals("23aae55bc3697499", AppOpenAdManager.getBestAdUnitId())
        ready -= "23aae55bc3697499"
        // other is still ready, but nothing is recorded for it any more, and it is not a preload
        // unit.
        assertNull("the highest is not ready and no preload unit is", AppOpenAdManager.getBestAdUnitId())
    }

    @Test
    fun interstitialsNeedAnActivityRetryWithBackoffAndCarryTheChance() {
        // Without an activity, isReady answers false and no interstitial is created.
        assertFalse("no activity yet", InterstitialAdManager.isReady("inter"))
        assertTrue(InterstitialAdManager.adsByUnitId.isEmpty())
        launchMain()
        // The fake needs the front activity, which exists only after launchMain.
        InterstitialAdManager.adsByUnitId["inter"] = object : MaxInterstitialAd("inter", AppLovinSdk.getInstance(app), AdEventBridge.instance.currentActivity()!!) {
            override fun loadAd() { loads += SystemClock.uptimeMillis() }
            override fun isReady() = "inter" in ready
            override fun showAd() {}
        }
        val failure = fake<MaxError>("code" to 204, "message" to "No fill")
        InterstitialAdManager.load("inter")
        assertEquals(listOf(2L, 4, 8, 16, 32, 64, 64), retryDelays { InterstitialAdManager.onAdLoadFailed("inter", failure) })
        loads.clear()
        // A new load resets the failure count, so one failure retries after 2 s. That gives the
        // explicit load plus one retry.
        InterstitialAdManager.load("inter")
        InterstitialAdManager.onAdLoadFailed("inter", failure)
        passSeconds(2)
        assertEquals("load resets the failures", 2, loads.size)
        ready += "inter"
        // A ready ad is not loaded again.
        InterstitialAdManager.load("inter")
        assertEquals("ready: no load", 2, loads.size)

        InterstitialAdManager.show("inter", "water_screen")
        InterstitialAdManager.onAdDisplayFailed(ad("inter", MaxAdFormat.INTERSTITIAL), failure)
        // The display failure reaches Dart with the error's code, domain and message, and with the
        // chance passed to show.
        assertTrue(toDart.last().endsWith("adUnitId=inter, error={code=204, domain=MaxError, message=No fill}, chance=water_screen}"))
    }

    @Test
    fun nativeAdsQueueForTheirContainers() {
        val rendered = mutableListOf<MaxAd>()
        val destroyed = mutableListOf<MaxAd>()
        val manager = NativeAdManager.instance
        // The loader fake counts loads, records rendered ads and collects destroyed ones, without
        // touching the network.
        manager.loaders["n1"] = object : MaxNativeAdLoader("n1", app) {
            override fun loadAd() { loads += 0 }
            override fun render(view: MaxNativeAdView?, ad: MaxAd) = rendered.add(ad)
            override fun destroy(ad: MaxAd) { destroyed += ad }
        }
        class Container(private val chance: String) : AdContainer {
            var ad: MaxAd? = null
            var params: Map<String, Any>? = null
            override fun loadedAd() = ad
            override fun setLoadedAd(ad: MaxAd?) { this.ad = ad }
            /**
             * Returns a new view on every call.
             */
            override fun nativeAdView() = MaxNativeAdView("medium_template_1", app)
            override fun adChance() = chance
            override fun setAdParams(params: Map<String, Any>) { this.params = params }
        }
        launchMain()
        val first = Container("feed")
        val second = Container("detail")
        manager.loadAd("n1")
        // With no ad loaded, renderAd answers false and queues the container. The repeated call
        // does not queue it a second time.
        assertFalse(manager.renderAd("n1", first))
        assertFalse(manager.renderAd("n1", first))
        assertEquals(listOf(first), manager.pendingAdViews["n1"])
        val a1 = ad("n1", MaxAdFormat.NATIVE)
        // The loaded ad goes straight to the waiting container. It is rendered, stored on the
        // container, and the container's chance becomes the manager's.
        manager.onNativeAdLoaded(null, a1)
        assertEquals(listOf(a1), rendered)
        assertSame(a1, first.ad)
        assertEquals("feed", manager.adChance)

        val a2 = ad("n1", MaxAdFormat.NATIVE)
        // No container is waiting, so a2 is kept in loadedAds for later.
        manager.onNativeAdLoaded(null, a2)
        manager.loadAd("n1")
        // Still one load, because loadAd skips while an ad is queued.
        assertEquals("an ad is queued: no load", 1, loads.size)
        // The queued a2 renders at once, and the container's previous ad a1 is destroyed.
        assertTrue(manager.renderAd("n1", first))
        assertEquals("the old ad of the container", listOf(a1), destroyed)
        val a3 = ad("n1", MaxAdFormat.NATIVE)
        manager.onNativeAdLoaded(null, a3)
        // The expired ad leaves the queue, so second finds nothing and waits.
        manager.onNativeAdExpired(a3)
        assertTrue(manager.loadedAds["n1"]!!.isEmpty())
        assertFalse(manager.renderAd("n1", second))
        // Detaching removes the waiting container from pendingAdViews.
        manager.detachAdView(second)
        assertTrue(manager.pendingAdViews["n1"]!!.isEmpty())
        assertTrue(toDart.any { it.startsWith("net.obnolin/ad_event onNativeAdExpired") })

        val bidding = fake<MaxNetworkResponseInfo>("mediatedNetwork" to fake<MaxMediatedNetworkInfo>("name" to "AdMob"),
            "bidding" to true, "adLoadState" to MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD,
            "credentials" to android.os.Bundle().apply { putString("placement_id", "ca-app-pub-1/2345") },
            "error" to fake<MaxError>("code" to 3, "message" to "No fill"))
        // A failed bidding response from AdMob with placement id ca-app-pub-1/2345 logs
        // admob_load_failed_2345, taking the part after the slash.
        manager.onNativeAdLoadFailed("n1", fake("waterfall" to fake<MaxAdWaterfallInfo>("networkResponses" to listOf(bidding))))
        assertTrue("firebase admob_load_failed_2345" in Start.events)
    }
}
