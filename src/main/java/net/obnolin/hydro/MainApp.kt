/*
 * Starts the process-wide services and counts the app's foreground activities. onCreate publishes
 * the singleton first, then starts Firebase, AppsFlyer, Adjust and AppLovin, and caches a
 * FlutterEngine that screens can reuse. The two attribution listeners write what the SDKs report
 * into AttributionPrefs and pass the source on to the trackers. The activity callbacks keep the
 * resumed count and timestamp behind isBusy and getLastActivityTime.
 */
package net.obnolin.hydro

import alarm.AppsFlyerTracker
import alarm.AdjustTracker
import alarm.AttributionPrefs
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.OnAttributionChangedListener
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.google.firebase.FirebaseApp
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

/**
 * The application: starts the SDKs and the cached engine of the Flutter water reminder screen, and
 * follows the app's activities so that reminders stay quiet while the user is in the app.
 */
open class MainApp : Application(), Application.ActivityLifecycleCallbacks {
    /**
     * Rises on resume and falls on pause. Android pauses only resumed activities, and the
     * callbacks are registered in onCreate, so the count equals the activities now resumed.
     */
    private var resumedActivities = 0
    /**
     * Zero until the first activity callback; after that, epoch milliseconds from
     * System.currentTimeMillis.
     */
    private var lastActivityTime = 0L

    /** Stores AppsFlyer's conversion data and logs its media source. */
    val conversionListener = object : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
            val mediaSource = data?.get("media_source")?.toString() ?: "organic"
            AttributionPrefs.saveStatus(
                this@MainApp,
                data?.get("af_status")?.toString() != "Non-organic",
                data?.get("af_channel")?.toString(),
                mediaSource
            )
            AppsFlyerTracker.trackMediaSource(mediaSource)
        }

        // These callbacks do nothing, so the values stored earlier stay as they are.
        override fun onConversionDataFail(error: String?) {}
        override fun onAppOpenAttribution(data: MutableMap<String, String>?) {}
        override fun onAttributionFailure(error: String?) {}
    }

    /** Stores Adjust's attribution and logs its network. */
    val attributionListener = OnAttributionChangedListener { attribution ->
        val network = attribution.network ?: "NA"
        // Every missing field is saved as "NA", so AttributionPrefs never receives null here.
        AttributionPrefs.saveAttribution(
            this, network, attribution.campaign ?: "NA", attribution.trackerToken ?: "NA",
            attribution.trackerName ?: "NA", attribution.adgroup ?: "NA", attribution.creative ?: "NA",
            attribution.fbInstallReferrer ?: "NA"
        )
        AdjustTracker.trackAdjustAttribution(network)
    }

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so that getInstance and getAppContext work for everything
        // started below, and for code such as ReminderType.
        instance = this
        // Registered before any activity can start, so the resumed count begins at zero.
        registerActivityLifecycleCallbacks(this)
        // Initialises Firebase only when no Firebase app exists yet in this process.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this)
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, this)
        // AppsFlyer must be initialised with its key and listener before start.
        AppsFlyerLib.getInstance().start(this)
        Adjust.initSdk(
            AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION).apply {
                setOnAttributionChangedListener(attributionListener)
            }
        )
        AppLovinSdk.getInstance(this).initialize(
            AppLovinSdkInitializationConfiguration.builder("YOUR_APPLOVIN_SDK_KEY", this)
                .setMediationProvider(AppLovinMediationProvider.MAX).build()
        ) {}
        // The engine is built and cached here, before any screen asks for it. A FlutterActivity
        // launched with the id "waterReminderEngine" reuses it instead of building one, as AdsTest
        // does.
        FlutterEngineCache.getInstance().put("waterReminderEngine", FlutterEngine(this))
    }

    /** True while an activity of the app is in front. */
    fun isBusy(): Boolean = resumedActivities > 0

    /** When an activity of the app last started, resumed, paused or stopped. */
    fun getLastActivityTime(): Long = lastActivityTime

    override fun onActivityResumed(activity: Activity) {
        resumedActivities++
        lastActivityTime = System.currentTimeMillis()
    }

    override fun onActivityPaused(activity: Activity) {
        resumedActivities--
        lastActivityTime = System.currentTimeMillis()
    }

    override fun onActivityStarted(activity: Activity) {
        lastActivityTime = System.currentTimeMillis()
    }

    override fun onActivityStopped(activity: Activity) {
        lastActivityTime = System.currentTimeMillis()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        /**
         * Calling getInstance or getAppContext before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: MainApp

        @JvmStatic
        fun getInstance(): MainApp = instance

        @JvmStatic
        fun getAppContext(): Context = instance.applicationContext
    }
}
