/*
 * Formats dates in the device's default locale, creating a new SimpleDateFormat on each call.
 */
package alarm

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateFormatter {

    fun formatToday(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return formatter.format(Date())
    }

    /**
     * Sets today's date to the given time and drops leftover seconds: 45000 gives 12:30 today.
     * Calendar is lenient, so 90000 gives hour 25, which rolls to 01:00 tomorrow.
     */
    fun formatSecondsOfDay(secondsOfDay: Int): String {
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, secondsOfDay / 3600)
            set(Calendar.MINUTE, secondsOfDay % 3600 / 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val formatter = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
        return formatter.format(calendar.time)
    }

    fun formatMillis(timestampMillis: Long): String {
        val formatter = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
        return formatter.format(Date(timestampMillis))
    }
}
