/*
 * Schedules a one-shot wall-clock wakeup alarm for a PendingIntent, choosing the
 * AlarmManagerCompat call by SDK level.
 */
package alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.AlarmManagerCompat

object AlarmScheduler {

    fun setExactAlarm(
        context: Context,
        triggerAtMillis: Long,
        alarmIntent: PendingIntent
    ) {
        // Without an AlarmManager the method returns and nothing is scheduled.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            ?: return
        // Any exception from scheduling is swallowed, so the caller gets no signal that the alarm
        // was not set.
        try {
            // RTC_WAKEUP alarm through the compat helper; above API 33 the call that needs no exact-alarm permission
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                // Runs only above TIRAMISU; the alarm may fire while idle, but its exact time is
                // not guaranteed.
                AlarmManagerCompat.setAndAllowWhileIdle(
                    alarmManager,
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    alarmIntent
                )
            } else {
                AlarmManagerCompat.setExactAndAllowWhileIdle(
                    alarmManager,
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    alarmIntent
                )
            }
        } catch (_: Exception) {
        }
    }
}
