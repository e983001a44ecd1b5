/*
 * Bridges a Flutter app's Dart side to Android reminder features over one method channel. Dart
 * calls arrive in onMethodCall, which writes settings into ReminderPrefs, asks ReminderScheduler
 * or AlarmReceiver to schedule alarms, cancels alarms by rebuilding matching PendingIntents, or
 * reads extras from the activity's intent. Going the other way, native code calls
 * showNotification, the message getters and the launch helpers, which start MainActivity with a
 * "water_reminder_action" extra. That extra is read back by getWaterReminderAction, or pushed to
 * Dart by onNewIntent when the activity is already running. The activity field is the state both
 * directions share, and it is null whenever no activity is attached.
 */
package net.obnolin.hydro.reminder

import alarm.AnalyticsHub
import alarm.AttributionPrefs
import alarm.DateFormatter
import alarm.OrganicPrefs
import alarm.ReminderPrefs
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.obnolin.health.fasting.R
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import logging.ReminderLogger
import net.obnolin.hydro.MainActivity
import push.PushSource
import reminder.ReminderScheduler

/**
 * Process-wide singleton that answers the "net.obnolin/water_reminder" channel and builds
 * notification text, launch intents and alarm cancellations; only the application context is kept
 * as appContext.
 */
class WaterReminderPlugin private constructor(context: Context) :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware,
    PluginRegistry.ActivityResultListener,
    PluginRegistry.NewIntentListener {

    /**
     * Only the application context is kept, so the singleton holds no reference to an activity
     * that may be destroyed.
     */
    private val appContext = context.applicationContext
    /**
     * Set in onAttachedToEngine; onNewIntent uses it to push taps to Dart, and that push does
     * nothing while it is null.
     */
    private var channel: MethodChannel? = null
    /**
     * Tracks the current activity through the ActivityAware callbacks and is null between a detach
     * and the next reattach. While it is null, getWaterReminderAction replies null,
     * isAssessmentAction replies false and requestFullScreenIntentPermission opens nothing.
     */
    var activity: Activity? = null
    /**
     * Title and body pairs in shuffled order; the getters index into it, so its order stays the
     * same until the next loadMessages call.
     */
    private var messages = mutableListOf<Pair<String, String>>()

    init {
        // Loading here means the getters have data as soon as the singleton exists, even before
        // Dart schedules anything.
        loadMessages()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: WaterReminderPlugin? = null

        /**
         * Double-checked creation: the unlocked read skips the lock once an instance exists, and
         * the second read inside the lock stops two threads from both constructing one. Only the
         * first caller's context is used, and later context arguments are ignored.
         */
        fun getOrCreateInstance(context: Context): WaterReminderPlugin {
            return instance ?: synchronized(this) {
                instance ?: WaterReminderPlugin(context).also {
                    instance = it
                }
            }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one the Dart side opens, or its calls never reach
        // onMethodCall.
        channel = MethodChannel(binding.binaryMessenger, "net.obnolin/water_reminder")
        channel?.setMethodCallHandler(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Registering the listeners lets taps on notifications reach onNewIntent, and lets the
        // settings screen's result reach onActivityResult, while the app is running.
        binding.addOnNewIntentListener(this)
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // A configuration change supplies a new binding, so the listeners are registered again on
        // it.
        activity = binding.activity
        binding.addOnNewIntentListener(this)
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every branch replies exactly once, and names it does not know get notImplemented. Most
        // setters skip the write when their argument is missing or null but still reply success,
        // so Dart sees no error.
        when (call.method) {
            "scheduleWaterNotification" -> {
                scheduleWaterNotification(call, result)
            }

            "canUseFullScreenIntent" -> {
                result.success(NotificationUtils.canUseFullScreenIntent(appContext))
            }

            "requestFullScreenIntentPermission" -> {
                requestFullScreenIntentPermission(result)
            }

            "setTestingFeatures" -> {
                setTestingFeatures(call, result)
            }

            "setAllowFullScreenPush" -> {
                val isAllow = call.argument<Boolean>("isAllow")
                // A missing flag leaves the stored preference unchanged rather than resetting it.
                if (isAllow != null) {
                    val pref = ReminderPrefs.getInstance(appContext)
                    pref.setFullScreenPushAllowed(isAllow)
                }
                result.success(null)
            }

            "showAssessmentNotification" -> {
                showAssessmentNotification(call, result)
            }

            "isAssessmentAction" -> {
                isAssessmentAction(result)
            }

            "setAssessmentFinished" -> {
                setAssessmentFinished(call, result)
            }

            "setAge" -> {
                setAge(call, result)
            }

            "setVip" -> {
                setVip(call, result)
            }

            "setFluidUnit" -> {
                setFluidUnit(call, result)
            }

            "setSound" -> {
                setSound(call, result)
            }

            "setInstallTime" -> {
                setInstallTime(call, result)
            }

            "setLocalConfigValue" -> {
                // Without a key nothing is stored. A missing value is replaced by an empty string
                // instead of being skipped.
                val key = call.argument<String>("key")
                val value = call.argument<String>("value") ?: ""
                if (key != null) {
                    val pref = ReminderPrefs.getInstance(appContext)
                    pref.setLocalConfigValue(key, value)
                }
                result.success(null)
            }



            "scheduleFastingBeginNotification" -> {
                scheduleFastingNotification(call, result, true)
            }

            "scheduleFastingEndNotification" -> {
                scheduleFastingNotification(call, result, false)
            }

            "scheduleBodyStatusNotification" -> {
                // Takes no arguments from the call; ReminderScheduler is only given the context.
                ReminderScheduler.scheduleBodyStatus(context = appContext)
                result.success(null)
            }

            "scheduleWeightNotification" -> {
                scheduleWeightNotification(call, result)
            }

            "setFastingBeginNotificationEnabled" -> {
                setFastingNotificationEnabled(call, result, true)
            }

            "setFastingEndNotificationEnabled" -> {
                setFastingNotificationEnabled(call, result, false)
            }

            "setWeightNotificationEnabled" -> {
                val enabled = call.argument<Boolean>("enabled")
                if (enabled != null) {
                    val pref = ReminderPrefs.getInstance(appContext)
                    pref.setWeightNotificationEnabled(enabled)
                }
                result.success(null)
            }

            "setWaterNotificationEnabled" -> {
                setWaterNotificationEnabled(call, result)
            }

            "setAssessmentList" -> {
                setAssessmentList(call, result)
            }

            "setSessionStartTime" -> {
                setSessionStartTime(call, result)
            }

            "getWaterReminderAction" -> {
                getWaterReminderAction(result)
            }

            "setAssessmentNotification" -> {
                setAssessmentNotification(call, result)
            }

            "cancelFastingBeginNotification" -> {
                cancelFastingNotification(result, true)
            }

            "cancelFastingEndNotification" -> {
                cancelFastingNotification(result, false)
            }

            "cancelBodyStatusNotification" -> {
                cancelBodyStatusNotification(result)
            }

            "cancelWeightNotification" -> {
                cancelWeightNotification(result)
            }

            "setNextWeightNotificationTime" -> {
                val time = call.argument<Long>("time")
                if (time != null) {
                    val pref = ReminderPrefs.getInstance(appContext)
                    pref.setNextWeightNotificationShownTime(time)
                }
                result.success(null)
            }

            "getNextWeightNotificationTime" -> {
                val pref = ReminderPrefs.getInstance(appContext)
                result.success(pref.getNextWeightNotificationShownTime())
            }

            "isApplovinUser" -> {
                // Computed on each call from the attribution preferences, not cached.
                result.success(isApplovinUser)
            }

            "cancelWaterNotification" -> {
                cancelWaterNotification(result)
            }

            "isOrganicUser" -> {
                result.success(OrganicPrefs.isOrganicEligible(appContext))
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    private fun setWaterNotificationEnabled(call: MethodCall, result: MethodChannel.Result) {
        val enabled = call.argument<Boolean>("enabled")
        // Both paths reply success; only a non-null flag is written.
        enabled?.let {
            val pref = ReminderPrefs.getInstance(appContext)
            pref.setWaterNotificationEnabled(it)
            result.success(null)
            return
        }
        result.success(null)
    }

    private fun setSessionStartTime(call: MethodCall, result: MethodChannel.Result) {
        // Dart integers may arrive as Integer or Long depending on their size, so the argument is
        // read as Number and widened. The argument is required: if it is missing, the !! throws
        // before any reply is sent.
        val time = call.argument<Number>("time")!!.toLong()
        ReminderPrefs.getInstance(appContext).setLastSessionStartTime(time)
        result.success(null)
    }


    private fun setAssessmentList(call: MethodCall, result: MethodChannel.Result) {
        val assessmentList = call.argument<String>("assessmentList")
        if (assessmentList != null) {
            val pref = ReminderPrefs.getInstance(appContext)
            pref.setAssessmentPushDataList(assessmentList)
            // The list is stored before the alarms are scheduled, and nothing is scheduled when
            // the argument is absent.
            AlarmReceiver.scheduleAssessmentAlarms(appContext)
        }
        result.success(null)
    }

    private fun setSound(call: MethodCall, result: MethodChannel.Result) {
        call.argument<String>("soundRes")?.let { res ->
            ReminderPrefs.getInstance(appContext).setWaterSoundRes(res)
        }
        result.success(null)
    }

    private fun setFluidUnit(call: MethodCall, result: MethodChannel.Result) {
        call.argument<String>("unit")?.let { unit ->
            ReminderPrefs.getInstance(appContext).setFluidUnitDisplay(unit)
        }
        result.success(null)
    }

    private fun setVip(call: MethodCall, result: MethodChannel.Result) {
        call.argument<Boolean>("isVip")?.let { isVip ->
            ReminderPrefs.getInstance(appContext).setVip(isVip)
        }
        result.success(null)
    }

    private fun setAge(call: MethodCall, result: MethodChannel.Result) {
        call.argument<Int>("age")?.let { age ->
            ReminderPrefs.getInstance(appContext).setUserProfileAge(age)
        }
        result.success(null)
    }

    private fun setAssessmentFinished(call: MethodCall, result: MethodChannel.Result) {
        // Required argument; a missing id throws before the reply.
        val id = call.argument<String>("id")!!
        val pref = ReminderPrefs.getInstance(appContext)
        pref.addFinishedAssessmentId(id)
        result.success(null)
    }

    private fun setInstallTime(call: MethodCall, result: MethodChannel.Result) {
        // The safe call followed by !! still throws when "time" is missing, so this value is
        // required.
        val time = call.argument<Number>("time")?.toLong()!!
        val pref = ReminderPrefs.getInstance(appContext)
        pref.setInstallTime(time)
        result.success(null)
    }

    private fun showAssessmentNotification(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val channelId = call.argument<String>("channelId")!!
        val id = call.argument<Number>("id")?.toInt()!!
        val title = call.argument<String>("title")!!
        val body = call.argument<String>("body")!!
        val button = call.argument<String>("button")!!
        val closeButton = call.argument<String>("closeButton")!!
        val assessmentId = call.argument<String>("assessmentId")!!
        // Marks later clicks as coming from Dart. trackPushClick adds this tag to the event name
        // for origin 8 pushes that are not the calorie assessment.
        PushSource.setTag(PushSource.DART)
        NotificationUtils.showAssessmentNotification(
            appContext,
            channelId,
            id,
            title,
            body,
            button,
            closeButton,
            assessmentId
        )
        result.success(null)
    }

    private fun scheduleWaterNotification(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // All five arguments are required. Each Number is narrowed with toInt, so a value beyond
        // the Int range would wrap.
        val channelId = call.argument<String>("channelId")!!
        val id = call.argument<Number>("id")?.toInt()!!
        val startTime = call.argument<Number>("startTime")?.toInt()!!
        val endTime = call.argument<Number>("endTime")?.toInt()!!
        val interval = call.argument<Number>("interval")?.toInt()!!
        val waterNotification = WaterReminderNotification(
            channelId,
            id,
            startTime,
            endTime,
            interval,
        )
        val pref = ReminderPrefs.getInstance(appContext)
        pref.setWaterNotification(waterNotification)
        // Resets the message index together with reshuffling the messages, so the new schedule
        // starts from the first pair of the new order.
        pref.setNotificationIndex(0)
        loadMessages()
        // The preferences above are written before the scheduler runs. The interval below is
        // written only after the scheduler call returns.
        ReminderScheduler.scheduleWaterReminder(appContext)
        pref.setReminderIntervalSeconds(interval)
        result.success(null)
    }

    private fun setAssessmentNotification(
        call: MethodCall,
        result: MethodChannel.Result) {
        val channelId = call.argument<String>("channelId")!!
        val id = call.argument<Number>("id")?.toInt()!!
        val pref = ReminderPrefs.getInstance(appContext)
        pref.setAssessmentNotification(ReminderNotification(channelId, id))
        result.success(null)
    }

    private fun scheduleWeightNotification(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        val channelId = call.argument<String>("channelId")!!
        val id = call.argument<Number>("id")?.toInt()!!
        val pref = ReminderPrefs.getInstance(appContext)
        pref.setWeightNotification(ReminderNotification(channelId, id))
        ReminderScheduler.scheduleWeightRecord(context = appContext)
        result.success(null)
    }

    private fun scheduleFastingNotification(
        call: MethodCall,
        result: MethodChannel.Result,
        isBegin: Boolean
    ) {
        val channelId = call.argument<String>("channelId")!!
        val id = call.argument<Number>("id")?.toInt()!!
        val time = call.argument<Number>("time")?.toInt()!!
        val pref = ReminderPrefs.getInstance(appContext)
        // isBegin picks which of the two fasting slots (begin or end) is stored and then
        // scheduled, so the two reminders stay independent.
        pref.setFastingNotification(FastingReminderNotification(channelId, id, time), isBegin)
        ReminderScheduler.scheduleFasting(appContext, isBegin)
        result.success(null)
    }

    private fun setFastingNotificationEnabled(
        call: MethodCall,
        result: MethodChannel.Result,
        isBegin: Boolean
    ) {
        val enabled = call.argument<Boolean>("enabled")
        enabled?.let {
            val pref = ReminderPrefs.getInstance(appContext)
            pref.setFastingNotificationEnabled(it, isBegin)
            result.success(null)
            return
        }
        result.success(null)
    }

    /**
     * Native notification code calls this, not Dart. Nothing is shown once today's intake has
     * reached the goal. For example, with current 2000 and goal 2000 the method returns early,
     * while with 1500 and 2000 it shows the notification.
     */
    fun showNotification(silent: Boolean, channelId: String, id: Int, title: String, body: String, fullScreen: Boolean = true) {
        // This must run before the goal check. Otherwise intake stored on an earlier day could
        // still meet the goal and suppress today's reminders.
        resetWaterIfStale()
        val pref = ReminderPrefs.getInstance(appContext)
        if (pref.getCurrentWater() >= pref.getGoalWater()) {
            return
        }
        // The first flag is the inverse of silent, and a null sound Uri from getSoundUri is passed
        // through unchanged.
        NotificationUtils.showWaterReminderNotification(
            appContext,
            !silent,
            channelId,
            id,
            title,
            body,
            getSoundUri(),
            fullScreen
        )
    }

    private fun loadMessages() {
        // zip pairs the two arrays by position and stops at the shorter one. With 5 titles and 4
        // bodies, for example, 4 pairs remain.
        val titles = appContext.resources.getStringArray(R.array.water_push_titles)
        val bodies = appContext.resources.getStringArray(R.array.water_push_bodies)
        messages = titles.zip(bodies).toMutableList()
        messages.shuffle()
    }

    /**
     * An out-of-range index, such as -1 or a stale index after a reload, falls back to the first
     * pair. This requires at least one loaded message.
     */
    fun getTitle(index: Int): String {
        return if (index >= 0 && index < messages.size) {
            messages[index].first
        } else {
            messages[0].first
        }
    }

    fun getBody(index: Int): String {
        return if (index >= 0 && index < messages.size) {
            messages[index].second
        } else {
            messages[0].second
        }
    }

    /**
     * Lets callers keep their index within range, for example by wrapping it modulo this count.
     */
    fun getMessageCount(): Int {
        return messages.size
    }

    private fun resetWaterIfStale() {
        val prefs = ReminderPrefs.getInstance(appContext)
        val today = DateFormatter.formatToday()
        // Compares the stored update date with today's formatted date. Only the amount is cleared
        // here; the stored date is not changed.
        if (prefs.getLastUpdateCurrentWaterDate() != today) {
            prefs.setCurrentWater(0)
        }
    }

    /**
     * Maps the stored sound name to a raw resource Uri. It returns null when no name is stored or
     * no raw resource has that name.
     */
    fun getSoundUri(): Uri? {
        val pref = ReminderPrefs.getInstance(appContext)
        val res = pref.getWaterSoundRes()
        return if (res.isNullOrEmpty()) {
            null
        } else {
            val resId = appContext.resources.getIdentifier(res, "raw", appContext.packageName)
            if (resId > 0) {
                Uri.parse("android.resource://${appContext.packageName}/$resId")
            } else {
                null
            }
        }
    }

    private fun getWaterReminderAction(result: MethodChannel.Result) {
        // Called by Dart, typically on start, to learn why the activity was opened. It replies
        // null when the launching intent carries no reminder action.
        if (activity?.intent?.hasExtra("water_reminder_action") == true){
            var action = activity?.intent?.getStringExtra("water_reminder_action")
            val pushOrigin = activity?.intent?.getIntExtra("push_origin", -1)
            // push_origin overrides the stored action: 0 becomes "jumpToHome", and 4 or 5 become
            // "recordFasting". A missing origin reads as -1 and keeps the extra's value.
            if (pushOrigin == 0) {
                action = "jumpToHome"
            } else if (pushOrigin == 4 || pushOrigin == 5) {
                action = "recordFasting"
            }
            val isFromPush = activity?.intent?.getBooleanExtra("water_reminder_is_from_push", false)
            val assessmentId = activity?.intent?.getStringExtra("assessment_id")
            result.success(
                mapOf(
                    "action" to action,
                    "isFromPush" to isFromPush,
                    "assessmentId" to assessmentId
                )
            )
            // Click tracking runs after the reply and reads the same activity intent, so it sees
            // the same push_origin.
            trackPushClick(assessmentId)
        } else {
            result.success(null)
        }
    }


    private fun cancelFastingNotification(result: MethodChannel.Result, isBegin: Boolean) {
        ReminderLogger.getInstance().onAlarmCancelled(if (isBegin) 1 else 2)
        val pref = ReminderPrefs.getInstance(appContext)
        val notificationInfo = pref.getFastingNotification(isBegin)
        // With no AlarmManager nothing is cancelled, but Dart still gets success.
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (alarmManager != null) {
            // AlarmManager.cancel matches by Intent.filterEquals, which compares component and
            // action but not extras. It also matches the request code, so these three must equal
            // the ones used when the alarm was scheduled.
            val intent = Intent(appContext, AlarmReceiver::class.java)
            intent.action = if (isBegin) {
                "fastingBegin"
            } else {
                "fastingEnd"
            }
            // Android 12 and later require an explicit mutability flag on PendingIntents, hence
            // FLAG_IMMUTABLE there.
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            try {
                // The request code is the stored notification id for this slot, which keeps the
                // begin and end alarms distinct.
                val pendingIntent = PendingIntent.getBroadcast(appContext, notificationInfo.notificationId, intent, flag)
                alarmManager.cancel(pendingIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        result.success(null)
    }

    private fun cancelBodyStatusNotification(result: MethodChannel.Result) {
        ReminderLogger.getInstance().onAlarmCancelled(3)
        val pref = ReminderPrefs.getInstance(appContext)
        val notificationInfo = pref.getFastingNotification(true)
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (alarmManager != null) {
            val intent = Intent(appContext, AlarmReceiver::class.java)
            // Uses its own action string, so only alarms scheduled with "bodyStatusChanged" and
            // the same request code are matched.
            intent.action = "bodyStatusChanged"
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            try {
                val pendingIntent = PendingIntent.getBroadcast(appContext, notificationInfo.notificationId, intent, flag)
                alarmManager.cancel(pendingIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        result.success(null)
    }

    private fun cancelWeightNotification(result: MethodChannel.Result) {
        ReminderLogger.getInstance().onAlarmCancelled(4)
        val pref = ReminderPrefs.getInstance(appContext)
        val notificationInfo = pref.getWeightNotification()
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (alarmManager != null) {
            val intent = Intent(appContext, AlarmReceiver::class.java)
            // Matches the weight alarm by the "recordWeight" action and the stored weight
            // notification id.
            intent.action = "recordWeight"
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            try {
                val pendingIntent = PendingIntent.getBroadcast(appContext, notificationInfo.notificationId, intent, flag)
                alarmManager.cancel(pendingIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        result.success(null)
    }

    private fun cancelWaterNotification(result: MethodChannel.Result) {
        // Unlike the other cancel methods, this one records nothing with ReminderLogger.
        val pref = ReminderPrefs.getInstance(appContext)
        val notificationInfo = pref.getWaterNotification()
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (alarmManager != null) {
            val intent = Intent(appContext, AlarmReceiver::class.java)
            // The water alarm is matched by this action and by the id field of the stored water
            // notification.
            intent.action = "startWaterScreenOffNotification"
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            try {
                val pendingIntent = PendingIntent.getBroadcast(appContext, notificationInfo.id, intent, flag)
                alarmManager.cancel(pendingIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        result.success(null)
    }

    private fun isAssessmentAction(result: MethodChannel.Result) {
        val action = activity?.intent?.getStringExtra("water_reminder_action")
        // The reply is true only for the exact "assessment" value; a missing activity or extra
        // gives false.
        if (action == "assessment") {
            result.success(true)
        } else {
            result.success(false)
        }
    }

    fun launchAssessmentPage(context: Activity, assessmentId: String) {
        val intent = Intent(context, MainActivity::class.java)
        // NEW_TASK is needed because the caller may not have a task of its own, and CLEAR_TASK
        // discards the existing task so MainActivity starts fresh with these extras.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("water_reminder_action", "jumpToAssessmentPage")
        intent.putExtra("assessment_id", assessmentId)
        context.startActivity(intent)
        // requestDismissKeyguard exists only from Android 8.0, so older devices open the page
        // behind the lock screen.
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (keyguardManager.isKeyguardLocked) {
                keyguardManager.requestDismissKeyguard(context, null)
            }
        }
    }

    fun launchReminderSettings(context: Activity) {
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("water_reminder_action", "jumpToReminderSetting")
        // Settings are opened with isFromPush false, while launchPushPage sets it to true.
        intent.putExtra("water_reminder_is_from_push", false)
        context.startActivity(intent)
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (keyguardManager.isKeyguardLocked) {
                keyguardManager.requestDismissKeyguard(context, null)
            }
        }
    }

    fun launchHomePage(context: Activity, isFromPush: Boolean) {
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("water_reminder_action", "jumpToHome")
        // The caller decides isFromPush, which Dart receives as "isFromPush".
        intent.putExtra("water_reminder_is_from_push", isFromPush)
        context.startActivity(intent)
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (keyguardManager.isKeyguardLocked) {
                keyguardManager.requestDismissKeyguard(context, null)
            }
        }
    }

    fun launchPushPage(context: Activity, pageAction: String) {
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // pageAction is passed to Dart as-is, unless push_origin rewrites it in
        // getWaterReminderAction or onNewIntent.
        intent.putExtra("water_reminder_action", pageAction)
        intent.putExtra("water_reminder_is_from_push", true)
        context.startActivity(intent)
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (keyguardManager.isKeyguardLocked) {
                keyguardManager.requestDismissKeyguard(context, null)
            }
        }
    }

    private fun requestFullScreenIntentPermission(result: MethodChannel.Result) {
        activity?.let {
            // The full-screen-intent settings page exists only on Android 14 and later; below
            // that, nothing is opened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT
                // The reply below does not wait for the user's choice, so Dart must query
                // canUseFullScreenIntent again afterwards. The request code 1000 is the one
                // onActivityResult claims.
                activity?.startActivityForResult(intent, 1000)
            }
        }
        result.success(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning true marks only this plugin's request as handled and leaves other request
        // codes to other listeners.
        return requestCode == 1000
    }

    private fun setTestingFeatures(call: MethodCall, result: MethodChannel.Result) {
        call.argument<Boolean>("isEnabled")?.let { isEnabled ->
            OrganicPrefs.setOrganicFeatureEnabled(appContext, isEnabled)
        }
        result.success(null)
    }

    /**
     * Spaces are removed and the text is lowercased before matching. For example, a media source
     * "AppLovin Ads" becomes "applovinads", which contains "applovin". The network value is
     * checked only when the media source does not match.
     */
    private val isApplovinUser: Boolean get() {
        var adSource = AttributionPrefs.getMediaSource(appContext)
            .replace(" ", "")
            .lowercase()
        if (adSource.contains("applovin")) {
            return true
        }
        adSource = AttributionPrefs.getNetwork(appContext)
            .replace(" ", "")
            .lowercase()
        if (adSource.contains("applovin")) {
            return true
        }
        return false
    }

    override fun onNewIntent(intent: Intent): Boolean {
        // Intents without the reminder extra return false, so other new-intent listeners can
        // handle them.
        if (intent.hasExtra("water_reminder_action")) {
            // The new intent becomes the activity's first, so the map sent to Dart, the click
            // tracking and later getWaterReminderAction and isAssessmentAction calls read this tap.
            activity?.intent = intent
            var action = activity?.intent?.getStringExtra("water_reminder_action")
            val pushOrigin = activity?.intent?.getIntExtra("push_origin", -1)
            if (pushOrigin == 0) {
                action = "jumpToHome"
            } else if (pushOrigin == 4 || pushOrigin == 5) {
                action = "recordFasting"
            }
            // This reads the incoming intent directly; the other extras read the same values
            // through activity.intent, which holds this intent unless no activity is attached.
            val isFromPush = intent.getBooleanExtra("water_reminder_is_from_push", false)
            val assessmentId = activity?.intent?.getStringExtra("assessment_id")
            channel?.invokeMethod("onWaterReminderAction", mapOf(
                "action" to action,
                "isFromPush" to isFromPush,
                "assessmentId" to assessmentId
            ))
            trackPushClick(assessmentId)
            // Returning true reports the intent as handled by this plugin.
            return true
        }
        return false
    }

    private fun trackPushClick(assessmentId: String?) {
        // Reads the activity's current intent, so it reflects the newest tap only after
        // onNewIntent has replaced it.
        val pushOrigin = activity?.intent?.getIntExtra("push_origin", -1)
        // Each known origin logs one event. Unknown origins, and the -1 used when push_origin is
        // missing, log nothing.
        when(pushOrigin) {
            0 -> {
                AnalyticsHub.logEvent("noti_water_header_record_click")
            }
            6 -> {
                AnalyticsHub.logEvent("noti_weight_header_end_click")
            }
            4 -> {
                AnalyticsHub.logEvent("noti_startfasting_header_start_click")
            }
            5 -> {
                AnalyticsHub.logEvent("noti_endfasting_header_end_click")
            }
            7 -> {
                AnalyticsHub.logEvent("noti_bodystatus_header_end_click")
            }
            8 -> {
                // The calorie assessment gets its own event, while other assessment pushes are
                // split by the PushSource tag in the event name.
                if (assessmentId == "calorie") {
                    AnalyticsHub.logEvent("test_calorie_push_go_click")
                } else {
                    AnalyticsHub.logEvent("header_push_go_click_${PushSource.getTag()}")
                }
            }
        }
    }
}
