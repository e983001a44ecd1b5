/*
 * ReminderQueue and PendingUserPresent keep one callback per getPriority value and call show when
 * it is due.
 */
package queue

/** A reminder that waits in ReminderQueue for the user to unlock the phone. */
interface ReminderCallback {
    fun show()

    /** A silent reminder shows nothing the user sees, so it never keeps another one waiting. */
    fun isSilent(): Boolean

    /** 1 goes first. */
    fun getPriority(): Int
}
