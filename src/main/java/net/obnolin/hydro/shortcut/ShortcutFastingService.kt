/*
 * Keeps an ongoing foreground notification that shows the fasting schedule and lets the user tap
 * to start or end a fast. Each onStartCommand rebuilds the whole notification from ReminderPrefs.
 * It picks the in-fasting or not-fasting layout and fills in either the level label and goal end
 * time or the eating window. It then attaches two MainActivity intents: a plain tap, and a toggle
 * tap carrying "recordFasting" and a push_origin value. ShortcutMethodPlugin starts this service
 * again whenever a fasting setting changes, and each start replaces the shown notification under
 * the same id.
 */
package net.obnolin.hydro.shortcut

import alarm.DateFormatter
import alarm.ReminderPrefs
import android.annotation.SuppressLint
import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.applovin.sdk.AppLovinSdkUtils
import com.obnolin.health.fasting.R
import java.util.Calendar
import net.obnolin.hydro.MainActivity

class ShortcutFastingService : Service() {

    /**
     * Rebuilt on every start. From Android 12 a PendingIntent must state its mutability, so
     * FLAG_IMMUTABLE is added there; FLAG_UPDATE_CURRENT lets an existing PendingIntent with the
     * same request code take the new extras.
     */
    private var pendingFlags = 0
    private val channelId = "ShortcutFastingServiceNewChannel"
    /**
     * Id 2 keeps this notification apart from the water shortcut's id 1. It is also the request
     * code of the toggle's PendingIntent; the plain tap's has 0, since PendingIntent matching
     * ignores extras.
     */
    private val notificationId = 2
    private val channelName = "Shortcut Fasting Service Channel"
    private val shortcutAction = "recordFasting"

    /**
     * Channels exist only from Android 8; re-creating an existing id on later starts does not add
     * a second channel.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    override fun onBind(intent: Intent): IBinder {
        TODO()
    }

    @SuppressLint("UnspecifiedImmutableFlag", "WrongConstant")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFlags = (PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        createChannel()
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0, notificationIntent, pendingFlags
        )
        val fastingView = RemoteViews(packageName, R.layout.fasting_toggle)
        // Adds 7 dp of left padding to the container on that one device brand only.
        if (Build.BRAND == "Xiaomi") {
            fastingView.setViewPadding(
                R.id.container,
                AppLovinSdkUtils.dpToPx(applicationContext, 7),
                0,
                0,
                0
            )
        }
        renderFastingState(fastingView)
        val confirmIntent = Intent(this, MainActivity::class.java)
        confirmIntent.putExtra("shortcut_action", shortcutAction)
        // ShortcutMethodPlugin.reportPushOrigin reads this back and maps 2 and 3 to the two
        // fasting click events; the value is fixed by the fasting state at the moment the
        // notification is built.
        confirmIntent.putExtra(
            "push_origin",
            if (ReminderPrefs.getInstance(this).isInFasting()) 2 else 3
        )
        val confirmPendingIntent = PendingIntent.getActivity(
            this, notificationId, confirmIntent, pendingFlags
        )
        fastingView.setOnClickPendingIntent(R.id.container, confirmPendingIntent)
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setCustomContentView(fastingView)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // ForegroundServiceStartNotAllowedException exists only from Android 12, where a start
        // from the background can be refused, so the catch sits inside the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForeground(notificationId, notification)

            } catch (ignore: ForegroundServiceStartNotAllowedException) {
            }
        } else {
            startForeground(notificationId, notification)
        }
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then gets a null intent, which this method never reads, so the notification is rebuilt
        // from prefs alone.
        return START_STICKY
    }

    /**
     * Under 16 hours gives "Beginner", 16 to 19 gives "Expert", and 20 or more gives "Warrior";
     * for example, 18 hours yields "Expert".
     */
    private fun getLevelLabel(): String {
        val prefs = ReminderPrefs.getInstance(this)
        val fastingHours = prefs.getFastingDurationHours()
        return if (fastingHours < 16) {
            "Beginner"
        } else {
            if (fastingHours < 20) {
                "Expert"
            } else {
                "Warrior"
            }
        }
    }

    /**
     * Adds the fasting length in milliseconds to the stored start time: 16 hours adds 16 ×
     * 3,600,000 = 57,600,000 ms.
     */
    private fun formatGoalTime(): String {
        val reminderPrefs = ReminderPrefs.getInstance(this)
        val fastingBeginTime = reminderPrefs.getFastingBeginTime()
        val fastingHours = reminderPrefs.getFastingDurationHours()
        // 计算结束时间并格式化输出
        val endTimeMillis = fastingBeginTime + fastingHours * 60 * 60 * 1000
        return DateFormatter.formatMillis(endTimeMillis)
    }

    /**
     * The eating window starts at the first meal and lasts 24 minus the fasting hours; the fasting
     * layout is chosen from the stored flag, not from the clock.
     */
    private fun renderFastingState(fastingView: RemoteViews) {
        val prefs = ReminderPrefs.getInstance(this)
        val firstMealTimeOfDay =
            prefs.getFirstMealTimeOfDay() // 首餐时间(每日: seconds of day, eg: 8 * 3600 = 28800)
        val fastingDurationHours = prefs.getFastingDurationHours()
        val eatingDurationHours = 24 - fastingDurationHours
        // With the first meal at 28800 (08:00) and 16 fasting hours, eating lasts 8 hours and the
        // last meal falls at 28800 + 28800 = 57600 (16:00).
        val lastMealTimeOfDay = firstMealTimeOfDay + eatingDurationHours * 3600
        val calendar = Calendar.getInstance()
        val nowSeconds =
            calendar[Calendar.HOUR_OF_DAY] * 3600 + calendar[Calendar.MINUTE] * 60 + calendar[Calendar.SECOND]
        val isInFasting = prefs.isInFasting()
        if (isInFasting) {
            fastingView.setViewVisibility(R.id.fasting_goal, View.VISIBLE)
            fastingView.setViewVisibility(R.id.not_in_fasting, View.GONE)
            fastingView.setTextViewText(R.id.tv_action, resources.getString(R.string.end))
            fastingView.setTextViewText(
                R.id.tv_title,
                resources.getString(
                    R.string.fasting_title,
                    "$fastingDurationHours - $eatingDurationHours(" + getLevelLabel() + ")"
                )
            )
            fastingView.setTextViewText(
                R.id.fasting_goal_time,
                resources.getString(R.string.goal_time, formatGoalTime())
            )
        } else {
            fastingView.setViewVisibility(R.id.fasting_goal, View.GONE)
            fastingView.setViewVisibility(R.id.not_in_fasting, View.VISIBLE)
            fastingView.setTextViewText(R.id.tv_action, resources.getString(R.string.start))

            // Only the end of the window is compared: at 12:00 (43200) and also at 06:00 (21600)
            // the eating text shows, while at 20:00 (72000) the fasting text shows.
            if (nowSeconds < lastMealTimeOfDay) {
                fastingView.setTextViewText(
                    R.id.tv_title,
                    resources.getString(R.string.eating_window)
                )
                fastingView.setTextViewText(
                    R.id.not_in_fasting, resources.getString(
                        R.string.eating_reminder,
                        DateFormatter.formatSecondsOfDay(firstMealTimeOfDay),
                        DateFormatter.formatSecondsOfDay(lastMealTimeOfDay)
                    )
                )
            } else {
                fastingView.setTextViewText(
                    R.id.tv_title,
                    resources.getString(R.string.fasting_window)
                )
                fastingView.setTextViewText(
                    R.id.not_in_fasting, resources.getString(
                        R.string.fasting_reminder
                    )
                )
            }
        }
    }
}
