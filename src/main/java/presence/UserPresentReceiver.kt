/*
 * Forwards the unlock broadcast to the shared ReminderQueue. Any other action, or a null intent,
 * is ignored.
 */
package presence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import queue.ReminderQueue

/** Shows the queued reminders when the user unlocks the phone. */
class UserPresentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_USER_PRESENT) ReminderQueue.getInstance().onUserPresent()
    }
}
