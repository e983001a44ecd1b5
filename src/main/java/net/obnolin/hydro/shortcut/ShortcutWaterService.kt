/*
 * Keeps an ongoing foreground notification that shows today's water count against the goal, with a
 * progress bar. Each onStartCommand rebuilds it from ReminderPrefs and attaches a plain tap and a
 * toggle tap to MainActivity; the toggle tap carries the "jumpToHome" action and push_origin 1.
 * ShortcutMethodPlugin restarts the service to redraw it after each water setting changes.
 */
package net.obnolin.hydro.shortcut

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
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.applovin.sdk.AppLovinSdkUtils
import com.obnolin.health.fasting.R
import net.obnolin.hydro.MainActivity

class ShortcutWaterService : Service() {

    /**
     * Set on every start. FLAG_IMMUTABLE is added from Android 12, where mutability must be
     * stated, and FLAG_UPDATE_CURRENT lets a PendingIntent with the same request code take the
     * current extras.
     */
    private var pendingFlags = 0
    private val channelId = "ShortcutWaterServiceNewChannel"
    /**
     * Id 1 differs from the fasting service's 2, so both notifications can be shown at once. It is
     * also the request code of the toggle's PendingIntent; the plain tap's has 0.
     */
    private val notificationId = 1
    private val channelName = "Shortcut Water Service Channel"
    private val shortcutAction = "jumpToHome"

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
        val prefs = ReminderPrefs.getInstance(this)
        val waterView = RemoteViews(packageName, R.layout.water_toggle)
        // Adds 7 dp of left padding to the container on that one device brand only.
        if (Build.BRAND == "Xiaomi") {
            waterView.setViewPadding(
                R.id.container,
                AppLovinSdkUtils.dpToPx(applicationContext, 7),
                0,
                0,
                0
            )
        }
        val confirmIntent = Intent(this, MainActivity::class.java)
        confirmIntent.putExtra("shortcut_action", shortcutAction)
        // ShortcutMethodPlugin.reportPushOrigin logs this value as the water toggle click.
        confirmIntent.putExtra("push_origin", 1)
        val confirmPendingIntent = PendingIntent.getActivity(
            this, notificationId, confirmIntent, pendingFlags
        )
        waterView.setOnClickPendingIntent(R.id.container, confirmPendingIntent)

        // 更新进度条和描述文本
        val currentWater = prefs.getCurrentWater()
        val goalWater = prefs.getGoalWater()
        // The goal is the bar's maximum, so 1200 of 2000 fills 60%, and a count above the goal
        // shows a full bar.
        waterView.setProgressBar(R.id.remaining_progress, goalWater, currentWater, false)

        waterView.setTextViewText(R.id.remaining_text_left, currentWater.toString())
        // Shown after the count: for example "1200" followed by " / 2000 " and the unit label.
        waterView.setTextViewText(R.id.remaining_text, " / " + goalWater + " " + prefs.getFluidUnitDisplay())
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setCustomContentView(waterView)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // The exception type exists only from Android 12, where a background start can be refused,
        // so the catch sits inside the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForeground(notificationId, notification)

            } catch (ignore: ForegroundServiceStartNotAllowedException) {
            }
        } else {
            startForeground(notificationId, notification)
        }
        // If the system kills the service, it recreates it and calls this method with a null
        // intent; that intent is not read, so the notification is rebuilt from prefs alone.
        return START_STICKY
    }
}
