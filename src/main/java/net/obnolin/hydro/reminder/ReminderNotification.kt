/*
 * Pairs a notification channel id with a notification id for one reminder.
 */
package net.obnolin.hydro.reminder

import androidx.annotation.Keep

@Keep
data class ReminderNotification(var channelId: String, var notificationId: Int)
