/*
 * Collects reminders between unlocks and releases them at the next unlock. onUserPresent takes a
 * sorted snapshot and clears the list under the lock, then calls show outside it. A reminder
 * enqueued during show therefore waits for the following unlock.
 */
package queue

import presence.PendingUserPresent

/**
 * Reminders waiting for the user to unlock the phone, one of each priority. At unlock the first by
 * priority shows, with every silent one; the others stay pending for the next alarm to queue again.
 */
class ReminderQueue private constructor() {
    private val waiting = mutableListOf<ReminderCallback>()

    @Synchronized
    fun enqueue(callback: ReminderCallback) {
        waiting.removeAll { it.getPriority() == callback.getPriority() }
        waiting += callback
    }

    /** Runs at ACTION_USER_PRESENT. */
    fun onUserPresent() {
        val due = synchronized(this) { waiting.sortedBy { it.getPriority() }.also { waiting.clear() } }
        var shown = false
        for (callback in due) {
            when {
                callback.isSilent() -> callback.show()
                // Example: priorities 1, 2 (silent) and 3 give show 1, show 2, and 3 pending,
                // since only the first non-silent reminder shows.
                !shown -> callback.show().also { shown = true }
                else -> PendingUserPresent.add(callback)
            }
        }
    }

    companion object {
        private val instance = ReminderQueue()

        @JvmStatic
        fun getInstance() = instance
    }
}
