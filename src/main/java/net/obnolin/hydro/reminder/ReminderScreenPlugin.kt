/*
 * Serves a reminder screen activity to its Dart UI. On attach it reads the title and body extras
 * from the activity's intent and answers Dart's reads of those and of water figures from
 * ReminderPrefs. On a close or jump request it launches the target page through the activity,
 * finishes it and wipes the stored text. One shared instance from obtain outlives each activity:
 * the attach and reattach callbacks rebind it, the detach callbacks drop the activity, and the
 * engine callbacks open and close the channel.
 */
package net.obnolin.hydro.reminder

import alarm.OrganicPrefs
import alarm.ReminderPrefs
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import app.ads.AppOpenAdManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry.NewIntentListener

/**
 * Plugin behind the "net.obnolin/screen_push" channel: Dart reads the reminder text held here, then
 * asks it to finish the bound activity or to navigate away from it.
 */
class ReminderScreenPlugin(context: Context) : FlutterPlugin, MethodChannel.MethodCallHandler,
    ActivityAware, NewIntentListener {

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: ReminderScreenPlugin? = null

        /**
         * Synchronized so that concurrent first calls build just one instance; the context passed
         * on that first call is the only one used, and later calls ignore theirs.
         */
        @Synchronized
        fun obtain(context: Context): ReminderScreenPlugin {
            if (instance == null) {
                instance = ReminderScreenPlugin(context)
            }
            return instance!!
        }
    }

    private var title = ""
    private var body = ""
    private var activity: Activity? = null
    private var handled = false
    private var methodChannel: MethodChannel? = null
    /**
     * Kept as the application context rather than the caller's, so every prefs read in
     * onMethodCall goes through the same context whichever component called obtain first.
     */
    private val context = context.applicationContext
    /**
     * Finishes the bound activity but leaves the reference set until a detach callback clears it;
     * afterwards both texts read as empty strings until the next bind.
     */
    private fun clearState() {
        activity?.finish()
        title = ""
        body = ""
        handled = false
    }

    /**
     * Called from both attach callbacks. Title and body are read only here, so an intent delivered
     * through onNewIntent replaces getIntent but does not change them until the activity is bound
     * again; a missing extra becomes an empty string.
     */
    fun bindActivity(activity: Activity) {
        this.activity = activity
        handled = false

        title = activity.intent?.getStringExtra("key_title") ?: ""
        body = activity.intent?.getStringExtra("key_body") ?: ""
    }

    private fun markHandled() {
        if (!handled) {
            handled = true
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        bindActivity(binding.activity)
        binding.addOnNewIntentListener(this)
    }
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getReminderTitle" -> result.success(title)
            "getReminderBody" -> result.success(body)
            "getBudgetWater" -> {
                result.success(ReminderPrefs.getInstance(context).getGoalWater())
            }

            "isVip" -> {
                result.success(ReminderPrefs.getInstance(context).isVip())
            }

            "isFeatureLimitedUser" -> {
                result.success(OrganicPrefs.isOrganicEligible(context))
            }

            "getCurrentWater" -> {
                result.success(ReminderPrefs.getInstance(context).getCurrentWater())
            }

            "getWaterUnit" -> {
                result.success(ReminderPrefs.getInstance(context).getFluidUnitDisplay())
            }

            "closeActivity" -> {
                // Clearing before replying means a title or body read sent after this call gets
                // empty strings.
                clearState()
                result.success(null)
                AppOpenAdManager.cancelRetry()

            }

            "jumpToHome" -> {
                // Each jump goes through the still-bound activity, so the launch has to run before
                // clearState finishes it.
                activity?.let { NotificationUtils.dismissKeyguard(it) }
                activity?.let {
                    WaterReminderPlugin.getOrCreateInstance(it.applicationContext).launchHomePage(it, false)
                }
                clearState()
                result.success(null)
                markHandled()
                AppOpenAdManager.cancelRetry()

            }

            "jumpToReminderSetting" -> {

                activity?.let { NotificationUtils.dismissKeyguard(it) }
                activity?.let {
                    WaterReminderPlugin.getOrCreateInstance(it.applicationContext).launchReminderSettings(it)
                }

                clearState()
                result.success(null)
                markHandled()
                AppOpenAdManager.cancelRetry()

            }

            "jumpToAssessment" -> {
                // With no assessmentId nothing is launched, but the screen is still finished and
                // the call still succeeds.
                val assessmentId = call.argument<String>("assessmentId")
                assessmentId?.let {
                    activity?.let { NotificationUtils.dismissKeyguard(it) }
                    activity?.let {
                        WaterReminderPlugin.getOrCreateInstance(context).launchAssessmentPage(it, assessmentId)
                    }
                }
                clearState()
                result.success(null)
                markHandled()
                AppOpenAdManager.cancelRetry()

            }

            "jumpToPage" -> {
                // As with the assessment jump, a missing action skips only the launch; the
                // clearing and the reply still happen.
                val routeName = call.argument<String>("action")
                routeName?.let {
                    activity?.let { NotificationUtils.dismissKeyguard(it) }
                    activity?.let {
                        WaterReminderPlugin.getOrCreateInstance(context).launchPushPage(it, routeName)
                    }
                }
                clearState()
                result.success(null)
                markHandled()
                AppOpenAdManager.cancelRetry()

            }
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "net.obnolin/screen_push")
        methodChannel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
    }

    /**
     * Replacing the activity's intent keeps getIntent current for later reads; the method returns
     * true for every intent.
     */
    override fun onNewIntent(intent: Intent): Boolean {
        activity?.setIntent(intent)
        return true
    }

    /**
     * Rebinding after a configuration change reads the extras again, so title and body come from
     * whatever intent the recreated activity holds.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        bindActivity(binding.activity)
        binding.addOnNewIntentListener(this)
    }

}
