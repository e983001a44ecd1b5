/*
 * Holds a fasting reminder's channel id, notification id and time; @Keep stops shrinking.
 */
package net.obnolin.hydro.reminder

import androidx.annotation.Keep

@Keep
data class FastingReminderNotification(var channelId: String, var notificationId: Int, var time: Int)
