/*
 * Routes ad events to Dart over one method channel per Flutter engine. A list in the companion
 * holds every bridge that is on an engine, and attaching to an activity moves that bridge to the
 * end. So instance resolves to the engine of the screen in front, and otherwise to a bare bridge
 * whose send does nothing.
 */
package app.ads

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

/**
 * Hands the ad managers' events to Dart. One bridge sits on each engine; the ad managers use the one
 * whose activity was attached last, so events reach the screen in front.
 */
class AdEventBridge : FlutterPlugin, ActivityAware {
    /**
     * Null before the engine attaches and after it detaches, so send drops events in those
     * windows.
     */
    private var channel: MethodChannel? = null
    private var activity: Activity? = null

    /** Sends an ad event to Dart as a method call on this bridge's channel. */
    fun send(name: String, params: Map<String, Any>) {
        channel?.invokeMethod(name, params)
    }

    fun currentActivity(): Activity? = activity

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "net.obnolin/ad_event")
        bridges += this
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = null
        bridges -= this
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // The bridge attached last goes to the end of the list
        bridges -= this
        bridges += this
    }

    /**
     * A configuration change re-attaches through the same path, so the bridge moves to the end of
     * the list again.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onDetachedFromActivity() {
        activity = null
    }

    companion object {
        /**
         * One list for the whole process. A bridge stays in it while it is on an engine, even with
         * no activity, which lets instance fall back to it.
         */
        private val bridges = mutableListOf<AdEventBridge>()

        /** The bridge whose activity was attached last, else the last on an engine, else one that sends nowhere. */
        val instance: AdEventBridge
            get() = bridges.lastOrNull { it.activity != null } ?: bridges.lastOrNull() ?: AdEventBridge()
    }
}
