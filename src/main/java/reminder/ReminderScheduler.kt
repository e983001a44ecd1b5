/*
 * Works out trigger times for the fasting, body-status, water and weight reminders from
 * ReminderPrefs and registers each one as an exact alarm broadcast to AlarmReceiver. Each schedule
 * method returns early when its reminder is disabled (or, for body status, when no fast is
 * running), then passes a time, a notification id and an action string to setAlarm.
 * scheduleNextFasting only stores the next fasting time in the prefs. scheduleFasting reads that
 * stored value and falls back to the configured time of day when it is zero or less.
 */
package reminder

import alarm.AlarmScheduler
import alarm.ReminderPrefs
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar
import net.obnolin.hydro.reminder.AlarmReceiver
import net.obnolin.hydro.reminder.FastingReminderNotification
import net.obnolin.hydro.reminder.WaterReminderNotification
import net.obnolin.hydro.shortcut.ShortcutMethodPlugin
import fasting.ReminderType

object ReminderScheduler {
    fun  scheduleBodyStatus(context: Context) {
        if (!ReminderPrefs.getInstance(context).isInFasting()){
            return
        }
        // The fasting begin notification's id is reused as the request code; the distinct action
        // still keeps this PendingIntent separate from the fasting begin one.
        setAlarm(context,ReminderType.getNextBodyStatusChangeTime(),ReminderPrefs.getInstance(context).getFastingNotification(true).notificationId,"bodyStatusChanged")
    }

    fun scheduleFasting(context: Context, isBegin : Boolean) {
        if (!ReminderPrefs.getInstance(context).isFastingNotificationEnabled(isBegin)) {
            return
        }
        val notification: FastingReminderNotification = ReminderPrefs.getInstance(context).getFastingNotification(isBegin)
        var alarmTime : Long = when(isBegin){
            true-> ReminderPrefs.getInstance(context).getNextFastingBeginNotificationShownTime()
            false-> ReminderPrefs.getInstance(context).getNextFastingEndNotificationShownTime()
        }
        // A stored time of zero or less means no next time was saved, so notification.time is read
        // as seconds: whole days move the date forward and the remainder is the time of day, e.g.
        // 90000 gives 01:00 tomorrow.
        if (alarmTime <=0) {
            var day = notification.time/(24*3600)
            var timeIn24hour = notification.time % (24*3600)
            var calendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY,timeIn24hour/3600)
                set(Calendar.MINUTE, (timeIn24hour % 3600) /60)
                set(Calendar.SECOND,timeIn24hour%60)
                if(day > 0) {
                    add(Calendar.DATE,day)
                }
            }
            alarmTime = calendar.timeInMillis
        }
        setAlarm(context,alarmTime,notification.notificationId,if (isBegin) "fastingBegin" else "fastingEnd")
    }
    fun scheduleWaterReminder(context: Context) {
        if (!ReminderPrefs.getInstance(context).isWaterNotificationEnabled()) {
            return
        }
        val notification: WaterReminderNotification = ReminderPrefs.getInstance(context).getWaterNotification()
        //current time of day in seconds
        val calendar = Calendar.getInstance()
        var time = calendar.get(Calendar.HOUR_OF_DAY)*3600+calendar.get(Calendar.MINUTE)*60 + calendar.get(Calendar.SECOND)

        //start from today's first notification time
        calendar.apply {
            set(Calendar.HOUR_OF_DAY,notification.startTime/3600)
            set(Calendar.MINUTE,notification.startTime%3600 /60)
            set(Calendar.SECOND,0)
            set(Calendar.MILLISECOND, 0)
        }
        
        // Example with startTime 28800 (08:00), endTime 72000 and interval 3600: at 37800 (10:30),
        // (37800-28800)/3600+1 = 3 intervals gives 11:00; at 68400 (19:00) or later the alarm
        // moves to 08:00 tomorrow.
        if (time < notification.startTime) {
            //first notification is still ahead, schedule for today
        } else if (time >= notification.endTime - notification.interval) {
            //last notification has passed, schedule for tomorrow's start time
            calendar.add(Calendar.DATE, 1)
        } else {
            //within the reminder window, schedule the next interval today
            calendar.add(Calendar.SECOND,((time - notification.startTime)/notification.interval+1)*notification.interval)
        }
        val nextNotificationTime= calendar.timeInMillis
        // A time already behind the clock is dropped, and with it the shortcut refresh below.
        if (nextNotificationTime < System.currentTimeMillis()) {
            return
        }

        setAlarm(context,nextNotificationTime,notification.id,"startWaterScreenOffNotification")
        ShortcutMethodPlugin.obtain(context).refreshShortcuts()
    }

    fun scheduleWeightRecord(context: Context) {
        if (!ReminderPrefs.getInstance(context).isWeightNotificationEnabled()) {
            return
        }
        setAlarm(context,ReminderPrefs.getInstance(context).getNextWeightNotificationShownTime(),ReminderPrefs.getInstance(context).getWeightNotification().notificationId,"recordWeight")
    }

    /**
     * The id becomes the PendingIntent request code, so a later call with the same id and action
     * reuses that PendingIntent, and FLAG_UPDATE_CURRENT replaces its extraAlarmMillis.
     */
    fun setAlarm(context: Context, alarmTime: Long, id : Int, action : String) {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            this.action = action
            putExtra("extraAlarmMillis", alarmTime)
        }

        // From Android 12 (API 31) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
        // is added only on those versions.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        }else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        val pendingIntent: PendingIntent =
           PendingIntent.getBroadcast(context, id, intent, flag)
        // Exceptions are only printed, so callers get no signal when an alarm could not be set.
        try {
            AlarmScheduler.setExactAlarm(context, alarmTime, pendingIntent)
        }catch (e : Exception){
            e.printStackTrace()
        }

    }

    /**
     *  Stores the next fasting notification time: the notification time tomorrow if [isNextDay],
     *  otherwise 30 minutes (begin) or 60 minutes (end) from now.
     *  isBegin = true for the fasting begin notification.
     *  isBegin = false for the fasting end notification.
     * */
    fun scheduleNextFasting(context: Context, isNextDay : Boolean,isBegin : Boolean) {

        val notification = ReminderPrefs.getInstance(context).getFastingNotification(isBegin)
        //create the calendar with hour minute and second
        val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY,notification.time/3600)
            calendar.set(Calendar.MINUTE, (notification.time % 3600) /60)
            calendar.set(Calendar.SECOND,notification.time%60)
       // set the next alarm time
        var nextAlarmTime = if (isNextDay) {
            calendar.add(Calendar.DATE,1)
            calendar.timeInMillis
        }else {
            // Example: at 12:00 this stores 12:30 for a begin notification and 13:00 for an end
            // notification.
            System.currentTimeMillis() + ((if (isBegin) 30 else 60)*60*1000)

        }
        // Nothing is scheduled here; scheduleFasting picks the stored value up as its alarmTime.
        if(isBegin) {
            ReminderPrefs.getInstance(context).setNextFastingBeginNotificationShownTime(nextAlarmTime)
        }else {
            ReminderPrefs.getInstance(context).setNextFastingEndNotificationShownTime(nextAlarmTime)
        }
    }

}
