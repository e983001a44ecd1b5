/*
 * Builds and posts the app's own Android notifications for water, fasting, assessment and generic
 * reminders, and handles the buttons inside them. Each show method puts a MainActivity launch
 * intent with action extras into a PendingIntent keyed by the notification id, fills a custom
 * RemoteViews layout, registers a high-importance channel, then cancels and reposts under that id.
 * The later, skip and close buttons broadcast to LaterNotificationReceiver. That receiver
 * reschedules fasting reminders through ReminderScheduler, logs an analytics event and cancels the
 * notification by id. The remaining helpers let an activity appear over the lock screen and report
 * notification permissions.
 */
package net.obnolin.hydro.reminder

import alarm.AnalyticsHub
import alarm.RemoteConfigFlags
import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.RemoteViews
import com.obnolin.health.fasting.R
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.flutter.embedding.android.FlutterActivity
import net.obnolin.hydro.MainActivity
import push.PushSource
import reminder.ReminderScheduler

// 此工具类仅支持 native 端的 Android 原生通知发送
object NotificationUtils {

    // 通用通知，支持外部传入按钮的回调
    fun showGenericNotification(
        context: Context,
        channelId: String,
        notificationId: Int,
        title: String,
        body: String,
        button: String,
        channelName: String,
        action: String,
        pushOrigin:Int
    ) {
        // NEW_TASK together with CLEAR_TASK clears any existing task before MainActivity starts,
        // so a tap always opens a fresh MainActivity that reads these extras.
        val startIntent = Intent(context, MainActivity::class.java)
        startIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startIntent.putExtra("water_reminder_action", action)
        startIntent.putExtra("push_origin", pushOrigin)

        // Every tap intent in this class targets MainActivity with its notification id as request
        // code. PendingIntent matching ignores extras, so with one shared code FLAG_UPDATE_CURRENT
        // would give any earlier notification still showing the extras of the newest one.
        val startPendingIntent =
            PendingIntent.getActivity(
                context,
                notificationId,
                startIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android 12 a PendingIntent must declare whether it is mutable, so the
                    // immutable flag is added only on those versions.
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(startPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        // The custom view's button reuses the same PendingIntent, so pressing the button and
        // tapping the notification body do the same thing.
        val view = buildCommonView(context, title, body, startPendingIntent, button)

        // The full-screen intent is the same launch intent, so on a locked or idle device the
        // system may open MainActivity directly instead of showing a heads-up.
        builder.setCustomContentView(view).setFullScreenIntent(startPendingIntent, true)
        val notifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is registered on every call. This must happen before notify, because from
        // Android O a notification posted to an unknown channel is not shown.
        createChannel(notifyMgr, channelId, channelName, null)

        // Cancelling first removes any notification already shown under this id, so the new one
        // replaces it rather than updating it in place.
        notifyMgr.cancel(notificationId)
        notifyMgr.notify(notificationId, builder.build())
    }

    // 喝水提醒
    fun showWaterReminderNotification(
        context: Context,
        isFromPush: Boolean,
        channelId: String,
        notificationId: Int,
        title: String,
        body: String,
        sound: Uri?,
        withFullScreenIntent: Boolean
    ) {
        // If the title, body or channel id is empty, the method returns before any channel or
        // notification is created, and nothing appears.
        if (title == "" || channelId == "" || body == "") return

        val startIntent = Intent(context, MainActivity::class.java)
        startIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startIntent.putExtra("water_reminder_action", "jumpToHome")
        startIntent.putExtra("push_origin", 0)
        startIntent.putExtra("water_reminder_is_from_push", isFromPush)
        // Only locally scheduled reminders (isFromPush false) set is_header_push_clicked.
        // Reminders from a push leave that extra absent.
        if (!isFromPush) {
            startIntent.putExtra("is_header_push_clicked", true)
        }
        val startPendingIntent =
            PendingIntent.getActivity(
                context,
                notificationId,
                startIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
        // The full-screen PendingIntent is always built, but it is attached only when
        // withFullScreenIntent is true.
        val fullScreenIntent = buildWaterReminderIntent(context, title, body)

        val builder =
            NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(startPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)

        // withFullScreenIntent also decides whether the later button is shown, so a reminder
        // without a full-screen intent has no later button.
        val view = buildWaterReminderView(context, title, body, startPendingIntent, notificationId, withFullScreenIntent)

        builder.setCustomContentView(view)
        if (withFullScreenIntent) {
            builder.setFullScreenIntent(fullScreenIntent, true)
        }

        // Before Android O the sound belongs to each notification. From O the channel's sound
        // applies instead, so there the sound is only passed to createChannel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && sound != null) {
            // 自定义铃声
            builder.setSound(sound)
        }

        val notifyMgr =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannel(notifyMgr, channelId, "Add water reminder", sound)

        notifyMgr.cancel(notificationId)
        notifyMgr.notify(notificationId, builder.build())
    }

    fun showFastingNotification(
        context: Context,
        channelId: String,
        notificationId: Int,
        isFastingBegin: Boolean
    ) {
        val startIntent = Intent(context, MainActivity::class.java)
        startIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startIntent.putExtra("water_reminder_action", "recordFasting")
        startIntent.putExtra("is_fasting_begin", isFastingBegin)
        startIntent.putExtra("push_origin",
            if (isFastingBegin) 4 else 5)

        val startPendingIntent =
            PendingIntent.getActivity(
                context,
                notificationId,
                startIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
        // Title and body come from string resources chosen by isFastingBegin, so callers pass no
        // text for fasting reminders.
        val title = context.resources.getString(
            if (isFastingBegin) R.string.start_fasting_title
            else R.string.end_fasting_title
        )
        val body = context.resources.getString(
            if (isFastingBegin) R.string.start_fasting_body
            else R.string.end_fasting_body
        )

        val builder =
            NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(startPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)

        // The notification id is passed on so the skip and later broadcasts can cancel this exact
        // notification.
        val view = buildFastingReminderView(context, title, body, startPendingIntent, isFastingBegin, notificationId)

        builder.setCustomContentView(view).setFullScreenIntent(startPendingIntent, true)

        val notifyMgr =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannel(notifyMgr, channelId, if(isFastingBegin) "Start record fasting" else "End fasting", null)

        notifyMgr.cancel(notificationId)
        notifyMgr.notify(notificationId, builder.build())
    }

    fun showAssessmentNotification(
        context: Context,
        channelId: String,
        notificationId: Int,
        title: String,
        body: String,
        button: String,
        closeButton: String,
        assessmentId: String
    ) {

        // assessment_id goes into both the launch intent and the close broadcast, so both paths
        // can report which assessment was acted on.
        val startIntent =
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("water_reminder_action", "jumpToAssessmentPage")
                putExtra("assessment_id", assessmentId)
                putExtra("push_origin",
                    8)
            }
        val startPendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            startIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 自定义的通知view
        val assessmentView = RemoteViews(
            context.packageName, R.layout.notification_assessment
        ).apply {
            setTextViewText(R.id.notification_title, title)
            setTextViewText(R.id.notification_body, body)
            setTextViewText(R.id.notification_close, closeButton)
            setTextViewText(R.id.notification_go, button)

            // Start the main activity
            setOnClickPendingIntent(R.id.notification_go, startPendingIntent)

            // For notification close button:
            val laterIntent = Intent(context, LaterNotificationReceiver::class.java)
            // This broadcast carries neither is_later nor is_skip, so the receiver takes its
            // assessment branch, logs a close event and then cancels the notification by id.
            laterIntent.putExtra("notification", notificationId)
            laterIntent.putExtra("assessment_id", assessmentId)
            // Broadcast and activity PendingIntents never match each other, so reusing
            // notificationId as the request code here leaves the launch intent untouched.
            val laterPendingIntent = PendingIntent.getBroadcast(context, notificationId,
                laterIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else PendingIntent.FLAG_UPDATE_CURRENT
            )
            setOnClickPendingIntent(R.id.notification_close, laterPendingIntent)
        }
        val builder =
            NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(startPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)

        // Only the go button and the body tap open the assessment. The close button is handled by
        // the broadcast wired above.
        builder.setCustomContentView(assessmentView).setFullScreenIntent(startPendingIntent, true)

        val notifyMgr =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannel(notifyMgr, channelId, "Go assessment", null)

        notifyMgr.cancel(notificationId)
        notifyMgr.notify(notificationId, builder.build())
    }


    /**
     * Below Android O this does nothing, because channels do not exist there. Creating a channel
     * whose id already exists only updates its name, so the sound and importance are fixed by the
     * first call for that id.
     */
    fun createChannel(
        manager: NotificationManager,
        channelId: String,
        channelName: String,
        sound: Uri?
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH,
                )
            // With no sound given, the channel keeps the system's default notification sound.
            if (sound != null) {
                val audioAttributes =
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                channel.setSound(sound, audioAttributes)
            }
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Fills the single-button layout shared by generic notifications, and wires that button to the
     * same PendingIntent the caller uses for the body tap.
     */
    fun buildCommonView(
        context: Context,
        title: String,
        body: String,
        startPendingIntent: PendingIntent,
        button: String
    ): RemoteViews {

        // 自定义的通知view
        val view = RemoteViews(
            context.packageName, R.layout.notification_common
        ).apply {
            setTextViewText(R.id.notification_title, title)
            setTextViewText(R.id.notification_body, body)
            setTextViewText(R.id.notification_btn, button)

            // Start the main activity
            setOnClickPendingIntent(R.id.notification_btn, startPendingIntent)
        }
        return view
    }

    fun buildWaterReminderIntent(
        context: Context,
        title: String,
        body: String
    ): PendingIntent {
        // The remote config flag chooses the full-screen screen. The Flutter activity receives
        // both title and body and needs an engine cached under the id waterReminderEngine when it
        // starts. The native activity receives only the title.
        val fullScreenIntent = if (RemoteConfigFlags.usesFlutterScreenPush()) {
            FlutterActivity.CachedEngineIntentBuilder(FlutterWaterReminderActivity::class.java, "waterReminderEngine").build(context).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("key_title", title)
                putExtra("key_body", body)
            }
        } else {
            Intent(
                context,
                AndroidWaterReminderActivity::class.java
            ).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("key_title", title)
            }
        }

        // This intent targets a different activity than MainActivity, so it never matches the
        // tap intents, whatever request code is used.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // All calls share one request code per Android level. With FLAG_UPDATE_CURRENT, the
            // newest title and body therefore replace those in any full-screen intent still
            // pending.
            PendingIntent.getActivity(
                context,
                1,
                fullScreenIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getActivity(
                context,
                0,
                fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    /**
     * The record button launches the caller's PendingIntent. The later button is either wired to
     * LaterNotificationReceiver or hidden, depending on withLaterButton.
     */
    fun buildWaterReminderView(
        context: Context,
        title: String,
        body: String,
        startPendingIntent: PendingIntent,
        notificationId:Int,
        withLaterButton: Boolean
    ): RemoteViews {
        // 自定义的通知view
        val view = RemoteViews(
            context.packageName, R.layout.notification_water_reminder
        ).apply {
            setTextViewText(R.id.notification_title, title)
            setTextViewText(R.id.notification_body, body)

            // Start the main activity
            setOnClickPendingIntent(R.id.notification_record, startPendingIntent)

            // For notification later button:
            if (withLaterButton) {
                val laterIntent = Intent(context, LaterNotificationReceiver::class.java)
                // Only the notification id is sent, with no is_later or is_skip flag. The receiver
                // therefore logs a water later click and cancels the notification, without
                // rescheduling anything.
                laterIntent.putExtra("notification", notificationId)
                val laterPendingIntent = PendingIntent.getBroadcast(context, notificationId,
                    laterIntent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    } else PendingIntent.FLAG_UPDATE_CURRENT
                )
                setOnClickPendingIntent(R.id.notification_later, laterPendingIntent)
            } else {
                // GONE removes the button from the layout entirely, so it takes up no space.
                setViewVisibility(R.id.notification_later, View.GONE)
            }
        }
        return view
    }

    fun buildFastingReminderView(
        context: Context,
        title: String,
        body: String,
        startPendingIntent: PendingIntent,
        isFastingBegin: Boolean,
        notificationId: Int
    ): RemoteViews {
        // 自定义的通知view
        val view = RemoteViews(
            context.packageName, R.layout.notification_fasting_reminder
        ).apply {
            setTextViewText(R.id.notification_title, title)
            setTextViewText(R.id.notification_body, body)
            // For an end-of-fasting reminder only the label changes. The button id stays
            // fasting_start and still launches the same PendingIntent.
            if (!isFastingBegin) {
                // Change text to finish the fasting
                setTextViewText(
                    R.id.fasting_start,
                    context.resources.getString(R.string.end)
                )
            }

            // Start the main activity
            setOnClickPendingIntent(R.id.fasting_start, startPendingIntent)

            // Both button broadcasts below share this flag choice, which is immutable on Android
            // 12 and later.
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

            // For notification skip button:
            val skipIntent = Intent(context, LaterNotificationReceiver::class.java)
            skipIntent.putExtra("notification", notificationId)
            skipIntent.putExtra("is_fasting_begin", isFastingBegin)
            skipIntent.putExtra("is_skip", true)
            // Skip and later both target LaterNotificationReceiver and differ only in extras,
            // which PendingIntent matching ignores. Request codes 101 and 201 (102 and 202 for an
            // end) keep them as separate PendingIntents, so each button keeps its own extras.
            val skipPendingIntent = PendingIntent.getBroadcast(context, if (isFastingBegin) 101 else 102,
                skipIntent,
                flag
            )
            setOnClickPendingIntent(R.id.fasting_skip, skipPendingIntent)

            // For notification later button:
            val laterIntent = Intent(context, LaterNotificationReceiver::class.java)
            laterIntent.putExtra("is_fasting_begin", isFastingBegin)
            laterIntent.putExtra("is_later", true)
            laterIntent.putExtra("notification", notificationId)
            val laterPendingIntent = PendingIntent.getBroadcast(context, if (isFastingBegin) 201 else 202,
                laterIntent,
                flag
            )
            setOnClickPendingIntent(R.id.fasting_latter, laterPendingIntent)
        }
        return view
    }


    /**
     * Checks the intent's extras in a fixed order: is_later, then is_skip, then assessment_id, and
     * otherwise treats the broadcast as a water later click. Both fasting branches call
     * scheduleNextFasting and then scheduleFasting. They differ only in the boolean passed to
     * scheduleNextFasting (false for later, true for skip) and in the event they log. Every branch
     * then cancels the notification.
     */
    class LaterNotificationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // With a null context the receiver does nothing at all, including no cancel.
            if (context != null) {
                val mgr =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (intent != null && intent.getBooleanExtra("is_later", false)) {
                    val isFastingBegin = intent.getBooleanExtra("is_fasting_begin", false)
                    ReminderScheduler.scheduleNextFasting(context,false, isFastingBegin)
                    ReminderScheduler.scheduleFasting(
                        context, isFastingBegin
                    )
                    if (isFastingBegin) {
                        AnalyticsHub.logEvent("noti_startfasting_header_later_click")
                    } else {
                        AnalyticsHub.logEvent("noti_endfasting_header_later_click")
                    }
                } else if (intent != null && intent.getBooleanExtra("is_skip", false)) {
                    val isFastingBegin = intent.getBooleanExtra("is_fasting_begin", false)
                    ReminderScheduler.scheduleNextFasting(context,true, isFastingBegin)
                    ReminderScheduler.scheduleFasting(
                        context, isFastingBegin
                    )
                    if (isFastingBegin) {
                        AnalyticsHub.logEvent("noti_startfasting_header_skip_click")
                    } else {
                        AnalyticsHub.logEvent("noti_endfasting_header_skip_click")
                    }
                } else {
                    // water reminder or others
                    if (intent != null && intent.getStringExtra("assessment_id") != null) {
                        val id = intent.getStringExtra("assessment_id")
                        AnalyticsHub.logEvent(
                            "header_push_close_click_" + PushSource.getTag(),
                            mapOf(Pair("test_id", id ?: "unknown"))
                        )
                    } else {
                        AnalyticsHub.logEvent("noti_water_header_later_click")
                    }
                }
                // A missing extra defaults to 0, and only positive ids are cancelled. A
                // notification posted with id 0 or a negative id is therefore left on screen.
                val id = intent?.getIntExtra("notification", 0) ?: 0
                if (id > 0) {
                    mgr.cancel(id)
                }
            }
        }
    }

    fun showOverLockScreen(activity: Activity) {
        // setTurnScreenOn and setShowWhenLocked exist from Android 8.1. Older versions get the
        // same effect through window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setTurnScreenOn(true)
            activity.setShowWhenLocked(true)
        } else {
            activity.window.addFlags(
                (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) or
                        (WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            )
        }
    }

    fun dismissKeyguard(activity: Activity) {
        // requestDismissKeyguard needs Android O, so on older versions this returns without
        // dismissing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val keyguardManager =
            activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // On a secure keyguard the system asks the user to unlock. The null callback means the
        // result is not reported back.
        keyguardManager.requestDismissKeyguard(activity, null)
    }

    // 通知权限检测
    fun canUseFullScreenIntent(context: Context): Boolean {
        // The check goes through NotificationManagerCompat, so it can be called on every Android
        // version the app supports.
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        return notificationManagerCompat.canUseFullScreenIntent()
    }

    fun areNotificationsAllowed(context: Context): Boolean {
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        // Reports the app-wide notification switch, not whether any single channel is enabled.
        return notificationManagerCompat.areNotificationsEnabled()
    }

}
