/*
 * Decides whether the device counts as being in a Chinese-related region, and remembers a positive
 * answer for good. isChineseRegion first checks a cached flag. If the flag is not set, it collects
 * the locale, the network country, the SIM country and two attribution checks, then ORs them
 * together. Only a true result is saved, so a false result is worked out again on every call.
 */
package alarm

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.telephony.TelephonyManager

import androidx.core.content.edit
import androidx.preference.PreferenceManager

import java.util.Locale

object RegionChecker {

    /**
     * 获取当前 Locale
     */
    private fun getLocale(context: Context): Locale {
        // From API 24 the first entry of the configured locale list is used; older versions read
        // the single deprecated locale field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale
        }
    }

    /**
     * Uses the app's default preferences file, which is separate from the one ReminderPrefs
     * writes.
     */
    private fun getDefaultPrefs(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * 判断是否处于中文相关地区
     *
     * 判断逻辑：
     * 1. Locale（系统语言及地区设置）
     * 2. 网络国家码（网络服务商的国家）
     * 3. SIM卡国家码（SIM卡注册的国家）
     * 4. AdjustTracker 与 AppsFlyerTracker 的判断同时成立
     *
     * 判定为是时结果会缓存到 SharedPreferences
     */
    fun isChineseRegion(context: Context): Boolean {
        val prefs = getDefaultPrefs(context)

        // 检查缓存
        if (prefs.getBoolean("peer_utils_maybe", false)) {
            // Once the flag is stored, true comes back without looking at telephony, locale or the
            // trackers again, and nothing here ever clears it.
            return true
        }

        // 获取网络和SIM信息
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Both codes come back empty when there is no network or SIM, and an empty code matches no
        // listed region.
        val networkIso = telephonyManager.networkCountryIso      // 网络国家码
        val simCountryIso = telephonyManager.simCountryIso       // SIM卡国家码
        val locale = getLocale(context)

        // 中文相关地区列表
        val chineseRegions = listOf("cn", "hk", "sg")

        // The language test also catches Chinese locales outside the list. For example, zh_TW
        // fails the country test ("tw" is not listed) but passes because the language is "zh",
        // while en_SG passes through its country.
        val isChineseByLocale = locale.country.lowercase() in chineseRegions
                || locale.language.lowercase().startsWith("zh")
        val isChineseByNetwork = networkIso.lowercase() in chineseRegions
        val isChineseBySimCard = simCountryIso.lowercase() in chineseRegions

        // Both trackers must report true. They are called on every uncached call, even when an
        // earlier signal already holds, because this value is computed before the OR.
        val checkMmp = AdjustTracker.isAdjustOrganic(context) && AppsFlyerTracker.isAppsFlyerOrganic(context)

        // The flag is written only when the result is true.
        return (isChineseByLocale || isChineseByNetwork || isChineseBySimCard || checkMmp)
            .also { if (it) prefs.edit { putBoolean("peer_utils_maybe", true) } }
    }
}
