/*
 * Checks how the reminder queue orders alarms that fire while the phone is locked: at the unlock
 * only the highest-priority reminder shows. The others wait until a later alarm fires and the
 * phone is unlocked again.
 */
package net.obnolin.hydro.reminder

import net.obnolin.hydro.AppTest
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ReminderQueueTest : AppTest() {
    @Test
    fun theFirstByPriorityShowsAtTheUnlockAndTheOtherWaitsForTheNextAlarm() {
        val prefs = alarm.ReminderPrefs.getInstance(app)
        // Sets the weight reminder's next shown time to now.
        prefs.setNextWeightNotificationShownTime(System.currentTimeMillis())
        reminder.ReminderScheduler.scheduleWeightRecord(app)
        reminder.ReminderScheduler.scheduleFasting(app, true)
        fire("recordWeight")
        fire("fastingBegin")
        unlock()
        passSeconds(3)
        // Fasting begin outranks weight, so it is the one shown at this unlock.
        assertNotNull("fasting begin, priority 1", notification(100))
        assertNull("weight, priority 4, waits", notification(300))

        // An alarm of any action, due now, is enough to release the waiting reminder.
        reminder.ReminderScheduler.setAlarm(app, System.currentTimeMillis(), 1, "any")
        fire("any")
        passSeconds(3)
        // Firing alone posts nothing; the waiting weight reminder still needs an unlock.
        assertNull("not before the unlock", notification(300))
        unlock()
        passSeconds(3)
        assertNotNull(notification(300))
    }
}
