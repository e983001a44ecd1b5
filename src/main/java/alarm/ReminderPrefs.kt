/*
 * Keeps reminder settings and state in one private SharedPreferences file, reached through a
 * single instance per process. Notification configurations are stored as Gson JSON, id lists and
 * timestamp lists as comma-joined strings, and flags, counts and times as primitives. Each reader
 * returns a fixed default when its key is absent; the JSON readers also fall back to the default
 * when parsing fails. Only the water notification reader writes its default back to storage.
 * Helpers that append or count read the current value and then rewrite the whole value.
 */
package alarm

import android.content.Context

import androidx.core.content.edit

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import net.obnolin.hydro.reminder.AssessmentPushData
import net.obnolin.hydro.reminder.FastingReminderNotification
import net.obnolin.hydro.reminder.ReminderNotification
import net.obnolin.hydro.reminder.WaterReminderNotification

/**
 * The constructor is private, so instances come only from getInstance.
 */
class ReminderPrefs private constructor(context: Context) {

    companion object {
        /**
         * Volatile makes an instance assigned on one thread visible to the unlocked first read on
         * another thread.
         */
        @Volatile
        private var INSTANCE: ReminderPrefs? = null
        /**
         * Double-checked locking: the fast path reads without the lock, and the second check
         * inside synchronized(this) stops two threads from each building an instance. Only the
         * context from the first successful call is used.
         */
        fun getInstance(context: Context): ReminderPrefs =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: ReminderPrefs(context).also { INSTANCE = it }
            }
    }

    /**
     * Holding the application context means the singleton never keeps a caller's Activity alive.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("notification_shortcut", Context.MODE_PRIVATE)

    fun setAssessmentNotification(notification: ReminderNotification) {
        prefs.edit {
            putString("assessment_notification", Gson().toJson(notification))
        }
    }

    fun getAssessmentNotification(): ReminderNotification {
        // Checking contains first lets an absent key go straight to the default without parsing,
        // and any parse exception also turns into null.
        val notification = if (prefs.contains("assessment_notification")) {
            try {
                Gson().fromJson(
                    prefs.getString("assessment_notification", null),
                    ReminderNotification::class.java
                )
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        // A missing or unparsable value falls back to this default, and the default is not stored.
        return notification ?: ReminderNotification("1005", 500)
    }

    /**
     * The string is stored exactly as given; if it is malformed, that only shows up later as an
     * empty list from the getter.
     */
    fun setAssessmentPushDataList(dataList: String) {
        prefs.edit { putString("assessment_push_data_list", dataList) }
    }

    /**
     * A missing value, an empty value and unparsable JSON all produce an empty list.
     */
    fun getAssessmentPushDataList(): List<AssessmentPushData> {
        val raw = prefs.getString("assessment_push_data_list", "")
        if (raw.isNullOrEmpty()) return emptyList()
        return try {
            // The TypeToken subclass carries the element type, so Gson builds AssessmentPushData
            // items instead of generic maps.
            Gson().fromJson<List<AssessmentPushData>>(
                raw,
                AssessmentPushDataListType().type
            )
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Duplicates are kept: adding "a" twice stores "a,a". An id that contains a comma would read
     * back as two ids.
     */
    fun addFinishedAssessmentId(assessmentId: String) {
        val list = getFinishedAssessmentIds()
        list.add(assessmentId)
        prefs.edit { putString("finished_assessment_ids", list.joinToString(",")) }
    }

    /**
     * Each call returns a new list, and changes to it are not saved unless the list is written
     * back.
     */
    fun getFinishedAssessmentIds(): MutableList<String> {
        val raw = prefs.getString("finished_assessment_ids", "")
        if (raw.isNullOrEmpty()) return mutableListOf()
        return raw.split(",").toMutableList()
    }

    /**
     * Reads the current count and stores it plus one. An unset key counts as 0, so the first call
     * stores 1.
     */
    fun incrementAssessmentPushShownCount(assessmentId: String) {
        prefs.edit {
            putInt(
                "assessment_${assessmentId}_push_shown_count",
                getAssessmentPushShownCount(assessmentId) + 1
            )
        }
    }

    fun getAssessmentPushShownCount(assessmentId: String): Int {
        return prefs.getInt("assessment_${assessmentId}_push_shown_count", 0)
    }

    /**
     * At most two times are kept: the largest earlier time and the new one. For example, "100,200"
     * plus 300 becomes "200,300", and "500" plus 300 becomes "500,300".
     */
    fun addAssessmentPushShownTime(shownTime: Long) {
        val times = getAssessmentPushShownTimes()
        // only the latest previous time is kept alongside the new one
        val list = mutableListOf<Long>()
        if (times.isNotEmpty()) {
            list.add(times.max())
        }
        list.add(shownTime)
        prefs.edit {
            putString(
                "assessment_push_shown_time_list",
                list.joinToString(",") { it.toString() }
            )
        }
    }

    fun getAssessmentPushShownTimes(): List<Long> {
        val raw = prefs.getString("assessment_push_shown_time_list", "")
        if (raw.isNullOrEmpty()) return emptyList()
        // Every piece goes through toLong, so a non-numeric piece throws here instead of giving an
        // empty list.
        return raw.split(",").map { it.toLong() }.toList()
    }

    fun setWaterNotification(details: WaterReminderNotification) {
        prefs.edit { putString("notification_details", Gson().toJson(details)) }
    }

    fun getWaterNotification(): WaterReminderNotification {
        var notification: WaterReminderNotification? = if (prefs.contains("notification_details")) {
            try {
                Gson().fromJson(
                    prefs.getString("notification_details", null),
                    WaterReminderNotification::class.java
                )
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        // A parsed object whose channelId is null counts as invalid, just like a missing or
        // unparsable value.
        if (notification == null || notification.channelId == null) {
            // The default is written back only when a value was stored, so a bad entry gets
            // replaced while an absent key stays absent.
            if (prefs.contains("notification_details")) {
                setWaterNotification(WaterReminderNotification.default)
            }
            notification = WaterReminderNotification.default
        }
        return notification
    }

    fun setNotificationIndex(index: Int) {
        prefs.edit { putInt("notification_index", index) }
    }

    fun getNotificationIndex(): Int =
        prefs.getInt("notification_index", 0)

    fun setWeightNotification(notification: ReminderNotification) {
        prefs.edit { putString("weight_notification", Gson().toJson(notification)) }
    }

    fun getWeightNotification(): ReminderNotification {
        val notification = if (prefs.contains("weight_notification")) {
            try {
                Gson().fromJson(
                    prefs.getString("weight_notification", null),
                    ReminderNotification::class.java
                )
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        // Default when unset or unparsable.
        return notification ?: ReminderNotification("1003", 300)
    }

    /**
     * isBegin picks one of two keys, so the begin and end notifications are stored independently.
     */
    fun setFastingNotification(notification: FastingReminderNotification, isBegin: Boolean) {
        val key = if (isBegin) "fasting_begin_notification"
        else "fasting_end_notification"
        prefs.edit { putString(key, Gson().toJson(notification)) }
    }

    fun getFastingNotification(isBegin: Boolean): FastingReminderNotification {
        val key = if (isBegin) "fasting_begin_notification"
        else "fasting_end_notification"
        val notification = if (prefs.contains(key)) {
            try {
                Gson().fromJson(prefs.getString(key, null), FastingReminderNotification::class.java)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        // Each side has its own default: begin gives ("1001", 100, 30600) and end gives ("1002",
        // 200, 66600).
        return notification ?: if (isBegin) {
            FastingReminderNotification("1001", 100, 30600)
        } else {
            FastingReminderNotification("1002", 200, 66600)
        }
    }

    fun setWaterToggleEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("is_water_toggle_enabled", enabled) }
    }

    /**
     * The defaults differ between the toggles: water is on when unset, fasting is off.
     */
    fun isWaterToggleEnabled(): Boolean =
        prefs.getBoolean("is_water_toggle_enabled", true)

    fun setFastingToggleEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("is_fasting_toggle_enabled", enabled) }
    }

    fun isFastingToggleEnabled(): Boolean =
        prefs.getBoolean("is_fasting_toggle_enabled", false)

    fun setWaterNotificationEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("is_water_notification_enabled", enabled) }
    }

    fun isWaterNotificationEnabled(): Boolean =
        prefs.getBoolean("is_water_notification_enabled", true)

    fun setWeightNotificationEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("is_weight_notification_enabled", enabled) }
    }

    fun isWeightNotificationEnabled(): Boolean =
        prefs.getBoolean("is_weight_notification_enabled", true)

    fun setFastingNotificationEnabled(enabled: Boolean, isBegin: Boolean) {
        val key = if (isBegin) "is_fasting_begin_notification_enabled"
        else "is_fasting_end_notification_enabled"
        prefs.edit { putBoolean(key, enabled) }
    }

    /**
     * When unset, both the begin and end notifications count as enabled.
     */
    fun isFastingNotificationEnabled(isBegin: Boolean): Boolean {
        val key = if (isBegin) "is_fasting_begin_notification_enabled"
        else "is_fasting_end_notification_enabled"
        return prefs.getBoolean(key, true)
    }

    fun setFullScreenPushAllowed(enabled: Boolean) {
        prefs.edit { putBoolean("is_full_screen_push_allowed", enabled) }
    }

    fun isFullScreenPushAllowed(): Boolean =
        prefs.getBoolean("is_full_screen_push_allowed", true)

    fun setCurrentWater(water: Int) {
        prefs.edit { putInt("current_water", water) }
    }

    fun getCurrentWater(): Int =
        prefs.getInt("current_water", 0)

    fun setGoalWater(goalWater: Int) {
        prefs.edit { putInt("goal_water", goalWater) }
    }

    fun getGoalWater(): Int =
        prefs.getInt("goal_water", 1000)

    fun setLastSessionStartTime(time: Long) {
        prefs.edit { putLong("last_session_start_time", time) }
    }

    fun getLastSessionStartTime(): Long =
        prefs.getLong("last_session_start_time", 0)

    fun setLastUpdateCurrentWaterDate(date: String) {
        prefs.edit { putString("last_update_current_water_date", date) }
    }

    /**
     * Returns "" when unset, not null, even though the return type allows null.
     */
    fun getLastUpdateCurrentWaterDate(): String? =
        prefs.getString("last_update_current_water_date", "")

    /**
     * Shares its key with setNextFastingBeginNotificationShownTime further down.
     */
    fun getNextFastingBeginNotificationShownTime(): Long =
        prefs.getLong("next_fasting_begin_notification_shown_time", 0)

    fun setNextFastingEndNotificationShownTime(time: Long) {
        prefs.edit { putLong("next_fasting_end_notification_shown_time", time) }
    }

    fun getNextFastingEndNotificationShownTime(): Long =
        prefs.getLong("next_fasting_end_notification_shown_time", 0)

    fun setNextWeightNotificationShownTime(time: Long) {
        prefs.edit { putLong("next_weight_notification_shown_time", time) }
    }

    fun getNextWeightNotificationShownTime(): Long =
        prefs.getLong("next_weight_notification_shown_time", 0)

    fun setNextFastingBeginNotificationShownTime(time: Long) {
        prefs.edit { putLong("next_fasting_begin_notification_shown_time", time) }
    }

    fun isInFasting(): Boolean =
        prefs.getBoolean("is_in_fasting", false)

    fun setInFasting(inFasting: Boolean) {
        prefs.edit { putBoolean("is_in_fasting", inFasting) }
    }

    fun setFastingBeginTime(time: Long) {
        prefs.edit { putLong("fasting_begin_time", time) }
    }

    fun getFastingBeginTime(): Long =
        prefs.getLong("fasting_begin_time", 0)

    fun setFastingDurationHours(hours: Int) {
        prefs.edit { putInt("fasting_duration_hours", hours) }
    }

    fun getFastingDurationHours(): Int =
        prefs.getInt("fasting_duration_hours", 10)

    /**
     * Every key gets the "local_config_value_" prefix, so "x" is stored as "local_config_value_x".
     */
    fun setLocalConfigValue(key: String, value: String) {
        prefs.edit { putString("local_config_value_$key", value) }
    }

    /**
     * Returns 28800 when the value has never been set.
     */
    fun getFirstMealTimeOfDay(): Int =
        prefs.getInt("first_meal_time_of_day", 28800)

    fun setFirstMealTimeOfDay(time: Int) {
        prefs.edit { putInt("first_meal_time_of_day", time) }
    }

    fun setInstallTime(time: Long) {
        prefs.edit { putLong("install_time", time) }
    }

    fun getInstallTime(): Long =
        prefs.getLong("install_time", 0)

    fun setVip(vip: Boolean) {
        prefs.edit { putBoolean("is_vip", vip) }
    }

    fun isVip(): Boolean =
        prefs.getBoolean("is_vip", false)

    fun setUserProfileAge(age: Int) {
        prefs.edit { putInt("user_profile_age", age) }
    }

    fun setWaterSoundRes(res: String) {
        prefs.edit { putString("water_sound_res", res) }
    }

    /**
     * Falls back to "pour_water1" when unset.
     */
    fun getWaterSoundRes(): String? =
        prefs.getString("water_sound_res", "pour_water1")

    fun setFluidUnitDisplay(unit: String) {
        prefs.edit { putString("fluid_unit_display", unit) }
    }

    /**
     * The Elvis operator turns a null from getString into "ml", so callers always get a non-null
     * unit.
     */
    fun getFluidUnitDisplay(): String =
        prefs.getString("fluid_unit_display", "ml") ?: "ml"

    fun setReminderIntervalSeconds(seconds: Int) {
        prefs.edit { putInt("reminder_interval_seconds", seconds) }
    }

    /**
     * Subclassing TypeToken keeps the generic List element type available at runtime for Gson.
     */
    class AssessmentPushDataListType : TypeToken<List<AssessmentPushData>>()
}
