/*
 * Keeps at most one reminder per priority, with a newer one replacing an older one, and all access
 * takes this object's lock.
 */
package presence

import queue.ReminderCallback

/** Reminders that waited behind another at an unlock, one of each priority, until an alarm queues them again. */
object PendingUserPresent {
    private val pending = mutableListOf<ReminderCallback>()

    @Synchronized
    fun add(callback: ReminderCallback) {
        pending.removeAll { it.getPriority() == callback.getPriority() }
        pending += callback
    }

    @Synchronized
    fun hasPending(): Boolean = pending.isNotEmpty()

    /** Takes the first pending reminder by priority. */
    @Synchronized
    fun getPending(): ReminderCallback = pending.minBy { it.getPriority() }.also { pending.remove(it) }
}
