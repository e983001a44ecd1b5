/*
 * Turns alarm broadcasts into user reminders for water, fasting start and end, weight, body status
 * and assessments. Every broadcast first refreshes remote config and purchases and logs
 * attribution, then dispatches on the intent action. A water reminder may wait for the screen to
 * turn off. In that case a screen-off receiver kept in the companion races an exact fallback
 * alarm, and whichever fires first shows the notification and reschedules. Fasting, weight and
 * body-status reminders are put into ReminderQueue with fixed priorities, and a user-present
 * receiver is registered. runPendingUserPresent runs at the end of onReceive unless a branch
 * returns early.
 */
package net.obnolin.hydro.reminder

import alarm.AlarmScheduler
import alarm.AnalyticsHub
import alarm.AttributionPrefs
import alarm.BillingManager
import alarm.OrganicPrefs
import alarm.ReminderPrefs
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obnolin.health.fasting.R
import fasting.ReminderType
import net.obnolin.hydro.MainApp
import presence.PendingUserPresent
import presence.UserPresentReceiver
import push.PushSource
import queue.ReminderCallback
import queue.ReminderQueue
import reminder.ReminderScheduler
import kotlin.math.roundToLong

class AlarmReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Kept in the companion, not on the instance, because the fallback
         * "stopWaterScreenOffNotification" broadcast reaches a new AlarmReceiver instance that
         * must still unregister this receiver.
         */
        var screenOffReceiver: BroadcastReceiver? = null

        /**
         * A non-null value makes registerUserPresentReceiver skip registration, so repeated alarms
         * do not stack receivers.
         */
        var userPresentReceiver: BroadcastReceiver? = null

        /**
         * Re-enqueues the pending user-present reminder and makes sure a user-present receiver is
         * listening. It does nothing when nothing is pending or notifications are blocked.
         */
        fun runPendingUserPresent(context: Context) {
            if (!PendingUserPresent.hasPending() ||
                !NotificationUtils.areNotificationsAllowed(context)
            ) {
                return
            }
            ReminderQueue.getInstance().enqueue(PendingUserPresent.getPending())
            registerUserPresentReceiver(context)
        }

        private fun registerUserPresentReceiver(context: Context) {
            if (userPresentReceiver == null) {
                userPresentReceiver = UserPresentReceiver()
                val filter = IntentFilter(Intent.ACTION_USER_PRESENT)
                // Registered on the application context so it outlives the short-lived context
                // handed to onReceive.
                context.applicationContext.registerReceiver(userPresentReceiver, filter)
            }
        }

        /**
         * Sets the assessment push alarm a day after the last assessment push shown, or a day from now
         * when none was; no alarm while every assessment is finished.
         */
        fun scheduleAssessmentAlarms(context: Context) {
            val prefs = ReminderPrefs.getInstance(context)
            if (nextAssessment(prefs) == null) return
            // The latest shown time wins. For example, pushes shown at T1 < T2 give an alarm at T2
            // + 86,400,000 ms, and an empty history gives now + one day.
            val lastShown = prefs.getAssessmentPushShownTimes().maxOrNull() ?: System.currentTimeMillis()
            ReminderScheduler.setAlarm(
                context,
                lastShown + AlarmManager.INTERVAL_DAY,
                prefs.getAssessmentNotification().notificationId,
                "assessmentPush"
            )
        }

        /** The first assessment of the stored list that is not finished. */
        private fun nextAssessment(prefs: ReminderPrefs): AssessmentPushData? {
            val finished = prefs.getFinishedAssessmentIds()
            // Yields null when the list is empty or every id is in the finished set.
            return prefs.getAssessmentPushDataList().firstOrNull { it.id !in finished }
        }
    }

    /**
     * Reset on every onReceive. Both water-show methods return quietly while this is null. The
     * screen-off receiver calls back into the instance that created it, so it uses that instance's
     * value.
     */
    private var waterReminderSource: WaterReminderPlugin? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null) return

        waterReminderSource = WaterReminderPlugin.getOrCreateInstance(context)

        val action = intent.action

        // Runs before dispatch for every broadcast, including ones with a null or unrecognised
        // action.
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        BillingManager.getInstance(context).refreshPurchases()
        trackAdjustNetwork(context)

        // Unrecognised actions match no branch and go straight on to runPendingUserPresent.
        if (action != null) {
            when (action) {
                "startWaterScreenOffNotification" -> {
                    AnalyticsHub.logEvent("noti_water_alarm")
                    // On Android 14 and up, if the app may not use a full-screen intent or
                    // full-screen pushes are not allowed, the plain notification is shown at once
                    // instead of waiting for the screen to turn off.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                        (!NotificationUtils.canUseFullScreenIntent(context) ||
                            !ReminderPrefs.getInstance(context).isFullScreenPushAllowed())
                    ) {
                        showWaterNotificationNow(context)
                        ReminderScheduler.scheduleWaterReminder(context)
                    } else {
                        handleWaterBegin(
                            context,
                            intent.getLongExtra(
                                "extraAlarmMillis",
                                System.currentTimeMillis()
                            )
                        )
                    }
                }

                "stopWaterScreenOffNotification" -> {
                    // The fallback alarm fired before the screen went off. The reminder is shown
                    // here, and the screen-off receiver is dropped so it cannot show a second copy
                    // later.
                    showWaterReminder(context)
                    unregisterScreenOffReceiver(context)
                    ReminderScheduler.scheduleWaterReminder(context)
                }

                "fastingBegin" -> {
                    AnalyticsHub.logEvent("noti_startfasting_alarm")
                    handleFastingBegin(context)
                }

                "fastingEnd" -> {
                    AnalyticsHub.logEvent("noti_endfasting_alarm")
                    handleFastingEnd(context)
                }

                "recordWeight" -> {
                    AnalyticsHub.logEvent("noti_weight_alarm")
                    handleRecordWeight(context)
                }

                "assessmentPush" -> showNextAssessment(context)

                "bodyStatusChanged" -> {
                    // This return leaves onReceive entirely, so runPendingUserPresent is also
                    // skipped when not fasting.
                    if (!ReminderPrefs.getInstance(context).isInFasting()) return
                    AnalyticsHub.logEvent("noti_body_status_alarm")
                    handleBodyStatusChanged(context)
                }
            }
        }

        runPendingUserPresent(context)
    }

    /**
     * With notifications blocked it only reschedules. With the screen already off it shows the
     * reminder at once. Otherwise it waits for screen-off, with a fallback alarm half an interval
     * after the alarm time. The interval is counted in seconds here, since it is multiplied by
     * 1000 to get ms. For example, alarm time A with interval 3600 gives a fallback at A +
     * 1,800,000 ms.
     */
    private fun handleWaterBegin(context: Context, alarmTimeMillis: Long) {
        if (!NotificationUtils.areNotificationsAllowed(context)) {
            ReminderScheduler.scheduleWaterReminder(context)
            return
        }
        if (isScreenOff(context)) {
            showWaterReminder(context)
            ReminderScheduler.scheduleWaterReminder(context)
        } else {
            val waterNotification = ReminderPrefs.getInstance(context).getWaterNotification()
            // Show the reminder as soon as the screen turns off; the alarm below is the fallback
            screenOffReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (context == null) return
                    Log.d("WaterReminderPlugin", "onReceive screen off")
                    showWaterReminder(context)
                    unregisterScreenOffReceiver(context)
                    cancelScreenOffAlarm(context, waterNotification.id)
                    ReminderScheduler.scheduleWaterReminder(context)
                }
            }
            val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
            context.applicationContext.registerReceiver(screenOffReceiver, filter)
            scheduleScreenOffAlarm(
                context,
                waterNotification.id,
                (alarmTimeMillis + waterNotification.interval * 0.5 * 1000).roundToLong()
            )
        }
    }

    /**
     * Unlike showWaterReminder, it skips the busy and recent-activity check and always posts. The
     * message index rotates: a stored index of 2 with 5 messages shows message 2 and stores 3,
     * while index 4 stores 0. An out-of-range stored index restarts at 0.
     */
    private fun showWaterNotificationNow(context: Context) {
        val reminderPlugin = waterReminderSource ?: return
        val waterNotification = ReminderPrefs.getInstance(context).getWaterNotification()
        var curIndex = ReminderPrefs.getInstance(context).getNotificationIndex()
        val length = reminderPlugin.getMessageCount()
        if (curIndex < 0 || curIndex >= length) curIndex = 0
        ReminderPrefs.getInstance(context).setNotificationIndex((curIndex + 1) % length)
        val title = reminderPlugin.getTitle(curIndex)
        val body = reminderPlugin.getBody(curIndex)
        reminderPlugin.showNotification(
            !isScreenOff(context),
            waterNotification.channelId,
            waterNotification.id,
            title,
            body
        )
        AnalyticsHub.logEvent("normal_notification_show")
    }

    /**
     * Shows the first unfinished assessment, records its count and the show time, then re-arms the
     * alarm. Because scheduleAssessmentAlarms reads the time just stored, the next push lands one
     * day from now. When every assessment is finished, nothing is shown and no alarm is set.
     */
    private fun showNextAssessment(context: Context) {
        val prefs = ReminderPrefs.getInstance(context)
        val assessment = nextAssessment(prefs) ?: return
        val notification = prefs.getAssessmentNotification()
        PushSource.setTag(PushSource.ALARM)
        NotificationUtils.showAssessmentNotification(
            context,
            notification.channelId,
            notification.notificationId,
            assessment.title,
            assessment.body,
            context.getString(R.string.go),
            context.getString(R.string.close),
            assessment.id
        )
        prefs.incrementAssessmentPushShownCount(assessment.id)
        prefs.addAssessmentPushShownTime(System.currentTimeMillis())
        scheduleAssessmentAlarms(context)
    }

    /**
     * Already fasting, or blocked notifications, means no begin notification is queued, but both
     * fasting alarms are still rescheduled. Queue priorities in this receiver are 1 for fasting
     * begin, 2 for fasting end, 3 for body status and 4 for weight.
     */
    private fun handleFastingBegin(context: Context) {
        if (ReminderPrefs.getInstance(context).isInFasting() ||
            !NotificationUtils.areNotificationsAllowed(context)
        ) {
            ReminderScheduler.scheduleNextFasting(context, true, true)
            ReminderScheduler.scheduleFasting(context, true)
            return
        }
        ReminderQueue.getInstance().enqueue(object : ReminderCallback {
            override fun show() {
                AnalyticsHub.logEvent("noti_startfasting_header_chance")
                scheduleFastingNotification(context, true)
            }

            override fun isSilent(): Boolean = false
            override fun getPriority(): Int = 1
        })
        registerUserPresentReceiver(context)
    }

    /**
     * Mirror of handleFastingBegin: the end reminder is queued only while fasting and with
     * notifications allowed, otherwise only the schedule moves on.
     */
    private fun handleFastingEnd(context: Context) {
        if (!ReminderPrefs.getInstance(context).isInFasting() ||
            !NotificationUtils.areNotificationsAllowed(context)
        ) {
            ReminderScheduler.scheduleNextFasting(context, true, false)
            ReminderScheduler.scheduleFasting(context, false)
            return
        }
        ReminderQueue.getInstance().enqueue(object : ReminderCallback {
            override fun show() {
                AnalyticsHub.logEvent("noti_endfasting_header_chance")
                scheduleFastingNotification(context, false)
            }

            override fun isSilent(): Boolean = false
            override fun getPriority(): Int = 2
        })
        registerUserPresentReceiver(context)
    }

    /**
     * 172800000 ms is 2 × 86,400,000, the same gap WeightReminderCallback stores after a shown
     * weight reminder.
     */
    private fun handleRecordWeight(context: Context) {
        if (!NotificationUtils.areNotificationsAllowed(context)) {
            // Try again in two days
            ReminderPrefs.getInstance(context).setNextWeightNotificationShownTime(
                System.currentTimeMillis() + 172800000
            )
            ReminderScheduler.scheduleWeightRecord(context)
            return
        }
        ReminderQueue.getInstance().enqueue(WeightReminderCallback(context))
        registerUserPresentReceiver(context)
    }

    /**
     * Blocked notifications only re-arm the body-status alarm. Otherwise the reminder waits in the
     * queue like the fasting and weight ones.
     */
    private fun handleBodyStatusChanged(context: Context) {
        if (!NotificationUtils.areNotificationsAllowed(context)) {
            ReminderScheduler.scheduleBodyStatus(context)
            return
        }
        ReminderQueue.getInstance().enqueue(BodyStatusReminderCallback(context))
        registerUserPresentReceiver(context)
    }

    private fun showWaterReminder(context: Context) {
        val reminderPlugin = waterReminderSource ?: return
        val waterNotification = ReminderPrefs.getInstance(context).getWaterNotification()
        // The index is advanced even when the check below suppresses the notification, so a
        // skipped message is not shown next time.
        var i = ReminderPrefs.getInstance(context).getNotificationIndex()
        val length = reminderPlugin.getMessageCount()
        if (i < 0 || i >= length) i = 0
        ReminderPrefs.getInstance(context).setNotificationIndex((i + 1) % length)
        val title = reminderPlugin.getTitle(i)
        val body = reminderPlugin.getBody(i)
        // Posts only when the app is not busy and at least 5000 ms have passed since the last
        // activity. Activity 3 s ago, for example, suppresses this reminder.
        if (!MainApp.getInstance().isBusy() &&
            System.currentTimeMillis() - MainApp.getInstance().getLastActivityTime() >= 5000
        ) {
            val isForeground = !isScreenOff(context)
            reminderPlugin.showNotification(
                isForeground,
                waterNotification.channelId,
                waterNotification.id,
                title,
                body
            )
            // The "chance" events are logged only when notifications can actually appear. They are
            // split by whether the screen was on (header) or off.
            if (NotificationUtils.areNotificationsAllowed(context)) {
                if (isForeground) {
                    AnalyticsHub.logEvent("noti_water_header_chance")
                } else {
                    AnalyticsHub.logEvent("noti_water_screen_chance")
                }
            }
        }
    }

    private fun isScreenOff(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A non-interactive PowerManager state is treated as screen off.
        return !pm.isInteractive
    }

    /**
     * The notification is posted 3000 ms later on the main looper, while both fasting alarms are
     * rescheduled immediately and not after the delay.
     */
    private fun scheduleFastingNotification(context: Context, isBegin: Boolean) {
        val fastingNotification = ReminderPrefs.getInstance(context).getFastingNotification(isBegin)
        Handler(Looper.getMainLooper()).postDelayed(
            {
                NotificationUtils.showFastingNotification(
                    context,
                    fastingNotification.channelId,
                    fastingNotification.notificationId,
                    isBegin
                )
            },
            3000
        )
        ReminderScheduler.scheduleNextFasting(context, true, isBegin)
        ReminderScheduler.scheduleFasting(context, isBegin)
    }

    /**
     * Logs the stored attribution fields on every broadcast. The organic event carries the
     * water-alarm name whatever action arrived.
     */
    private fun trackAdjustNetwork(context: Context) {
        AnalyticsHub.logEvent(
            "adjust_network",
            mapOf(
                "network" to AttributionPrefs.getNetwork(context),
                "adGroup" to AttributionPrefs.getAdgroup(context),
                "campaign" to AttributionPrefs.getCampaign(context),
                "creative" to AttributionPrefs.getCreative(context),
                "trackerName" to AttributionPrefs.getTrackerName(context),
                "trackerToken" to AttributionPrefs.getTrackerToken(context),
                "referrer" to AttributionPrefs.getReferrer(context)
            )
        )
        if (OrganicPrefs.isOrganicEligible(context)) {
            AnalyticsHub.logEvent("noti_water_alarm_organic")
        }
    }

    /**
     * The notification id is the request code, and FLAG_UPDATE_CURRENT makes a repeated call
     * replace the earlier pending intent instead of adding a second alarm. Android 12 and up
     * require an explicit mutability flag.
     */
    private fun scheduleScreenOffAlarm(context: Context, notificationId: Int, alarmTimeMillis: Long) {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = "stopWaterScreenOffNotification"
        }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else PendingIntent.FLAG_UPDATE_CURRENT
        val pi = PendingIntent.getBroadcast(context, notificationId, intent, flags)
        AlarmScheduler.setExactAlarm(context, alarmTimeMillis, pi)
    }

    private fun cancelScreenOffAlarm(context: Context, notificationId: Int) {
        // Builds the same component, action and request code as scheduleScreenOffAlarm, because
        // AlarmManager.cancel only matches an equal PendingIntent.
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = "stopWaterScreenOffNotification"
        }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else PendingIntent.FLAG_UPDATE_CURRENT
        val pi = PendingIntent.getBroadcast(context, notificationId, intent, flags)
        alarmMgr.cancel(pi)
    }

    private fun unregisterScreenOffReceiver(context: Context) {
        if (screenOffReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. The field is cleared either way.
                context.applicationContext.unregisterReceiver(screenOffReceiver)
            } catch (ignored: IllegalArgumentException) {
            }
            screenOffReceiver = null
        } else {
            Log.d("WaterReminderPlugin", "waterReminderScreenOffReceiver is null")
        }
    }

    /**
     * Posts the body-status notification 3000 ms after being shown from the queue, and re-arms the
     * body-status alarm straight away.
     */
    class BodyStatusReminderCallback(private val context: Context) : ReminderCallback {
        override fun show() {
            Handler(Looper.getMainLooper()).postDelayed(
                { showBodyStatusNotification(context) },
                3000
            )
            ReminderScheduler.scheduleBodyStatus(context)
        }

        override fun isSilent(): Boolean = false
        override fun getPriority(): Int = 3

        companion object {
            /**
             * Uses the fasting-begin channel and notification id, so it occupies the same
             * notification slot as the fasting-begin reminder.
             */
            fun showBodyStatusNotification(context: Context) {
                AnalyticsHub.logEvent("noti_bodystatus_header_chance")
                val fastingNotification = ReminderPrefs.getInstance(context).getFastingNotification(true)
                val title = context.resources.getString(
                    R.string.body_status_changed_push_title,
                    ReminderType.getTitleArg()
                )
                val body = context.resources.getString(
                    R.string.body_status_changed_push_body,
                    ReminderType.getBodyArg()
                )
                val btn = context.resources.getString(R.string.see)
                NotificationUtils.showGenericNotification(
                    context,
                    fastingNotification.channelId,
                    fastingNotification.notificationId,
                    title,
                    body,
                    btn,
                    "Start record fasting",
                    "checkBodyStatus",
                    7
                )
            }
        }
    }

    /**
     * Posts the weight notification after 3000 ms, pushes the next allowed weight reminder two
     * days ahead and re-arms the weight alarm at once.
     */
    class WeightReminderCallback(private val context: Context) : ReminderCallback {
        override fun show() {
            Handler(Looper.getMainLooper()).postDelayed({ showWeightNotification(context) }, 3000)
            ReminderPrefs.getInstance(context).setNextWeightNotificationShownTime(
                System.currentTimeMillis() + 172800000L
            )
            ReminderScheduler.scheduleWeightRecord(context)
        }

        override fun isSilent(): Boolean = false
        override fun getPriority(): Int = 4

        companion object {
            fun showWeightNotification(context: Context) {
                AnalyticsHub.logEvent("noti_weight_header_chance")
                val notification = ReminderPrefs.getInstance(context).getWeightNotification()
                val title = context.resources.getString(R.string.weight_push_title)
                val body = context.resources.getString(R.string.weight_push_body)
                val btn = context.resources.getString(R.string.go)
                NotificationUtils.showGenericNotification(
                    context,
                    notification.channelId,
                    notification.notificationId,
                    title,
                    body,
                    btn,
                    "Record weight",
                    "recordWeight",
                    6
                )
            }
        }
    }
}
