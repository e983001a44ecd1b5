package alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

object AlarmScheduler {

    fun setExactAlarm(
        context: Context,
        triggerAtMillis: Long,
        alarmIntent: PendingIntent
    ) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
            ?: return
        try {
            // RTC_WAKEUP alarm through the compat helper, with a different call above API 33
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                g0.e_2.a(
                    alarmManager,
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    alarmIntent
                )
            } else {
                g0.e_2.b(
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
