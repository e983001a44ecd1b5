/*
 * Holds one water reminder's channel id, notification id, daily start and end times and repeat
 * interval, all counted in seconds.
 */
package net.obnolin.hydro.reminder

import androidx.annotation.Keep

@Keep
data class WaterReminderNotification(
    var channelId: String,
    var id: Int,
    var startTime: Int,
    var endTime: Int,
    var interval: Int
) {
    companion object {

        // start time = 7:00/25200
        // end time = 23:00/82800
        // interval = 3600
        private val DEFAULT = WaterReminderNotification("1004", 400, 25200, 82800, 3600)

        /**
         * Returns the same shared instance on every call, and its fields are var, so a change made
         * through it is seen by every later caller.
         */
        val default: WaterReminderNotification get() = DEFAULT
    }
}
