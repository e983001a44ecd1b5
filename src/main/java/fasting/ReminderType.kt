/*
 * Maps elapsed fasting time to a body-status stage. Each stage begins fromHour hours after the
 * begin time stored in ReminderPrefs. That begin time is read again for every entry checked. Both
 * lookups rely on the entries being listed in ascending fromHour order.
 */
package fasting

import alarm.ReminderPrefs
import net.obnolin.hydro.MainApp

/** The body-status stages of a running fast, each from its hour on, counted from ReminderPrefs' fasting begin time. */
enum class ReminderType(val fromHour: Int, val label: String) {
    BLOOD_SUGAR_RISING(0, "Blood sugar rising"),
    BLOOD_SUGAR_FALLING(2, "Blood sugar falling"),
    BLOOD_SUGAR_NORMAL(5, "Blood sugar normal"),
    FAT_BURNING(8, "Fat burning"),
    KETOSIS(12, "Ketosis"),
    DEEP_KETOSIS(18, "Deep ketosis"),
    AUTOPHAGY(24, "Autophagy");

    companion object {
        private const val HOUR = 3_600_000L

        private fun beginTime() = ReminderPrefs.getInstance(MainApp.getAppContext()).getFastingBeginTime()

        /**
         * Example: with the fast begun 13 h ago, stages up to KETOSIS (12 h) have started and
         * DEEP_KETOSIS (18 h) has not, so the result is KETOSIS. If now is before the begin time,
         * no stage matches and the result is BLOOD_SUGAR_RISING.
         */
        fun current(now: Long = System.currentTimeMillis()): ReminderType =
            entries.lastOrNull { beginTime() + it.fromHour * HOUR <= now } ?: BLOOD_SUGAR_RISING

        /** When the fast enters its next stage; Long.MAX_VALUE once it is in the last one. */
        fun getNextBodyStatusChangeTime(now: Long = System.currentTimeMillis()): Long =
            entries.map { beginTime() + it.fromHour * HOUR }.firstOrNull { it > now } ?: Long.MAX_VALUE

        fun getTitleArg(): String = current().label

        fun getBodyArg(): String = current().fromHour.toString()
    }
}
