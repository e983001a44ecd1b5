/*
 * Writes one info line to logcat for each cancelled reminder alarm, naming the alarm by its
 * numeric type. Callers share a single instance through getInstance.
 */
package logging

import android.util.Log

/** Logs what happens to the reminder alarms. */
class ReminderLogger private constructor() {
    /** type: 1 fasting begin, 2 fasting end, 3 body status, 4 weight. */
    fun onAlarmCancelled(type: Int) {
        // An unknown code still logs with its raw number; for example, 7 gives "type 7".
        val name = when (type) {
            1 -> "fasting begin"
            2 -> "fasting end"
            3 -> "body status"
            4 -> "weight"
            else -> "type $type"
        }
        Log.i("ReminderLogger", "alarm cancelled: $name")
    }

    companion object {
        private val instance = ReminderLogger()

        @JvmStatic
        fun getInstance() = instance
    }
}
