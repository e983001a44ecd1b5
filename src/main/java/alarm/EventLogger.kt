/*
 * Sends events to Firebase Analytics, adding any extra suffixed copies that remote config asks
 * for.
 */
package alarm

import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import net.obnolin.hydro.MainApp

object EventLogger {

    fun sendEvent(name: String, params: Map<String, String>?) {
        if (params == null) {
            FirebaseAnalytics.getInstance(MainApp.getAppContext())
                .logEvent(name, null)
            Log.i("flutter", "LogEvent: $name")
        } else {
            FirebaseAnalytics.getInstance(MainApp.getAppContext())
                .logEvent(name, Bundle().apply { params.forEach { (key, value) -> putString(key, value) } })
        }
    }

    fun logEvent(eventName: String, params: Map<String, String>?) {
        // Remote config may ask for an extra copy of the event under a suffixed name
        for (i in 1..20) {
            val trigger = FirebaseRemoteConfig.getInstance().getString("testing_event_$i").trim()
            if (trigger == eventName) {
                val suffix = FirebaseRemoteConfig.getInstance().getString("testing_event_${i}_suffix").trim()
                if (suffix.isNotEmpty()) {
                    sendEvent("${eventName}_$suffix", null)
                }
            }
        }
        // The original event is always sent with its params, after any copies.
        sendEvent(eventName, params)
    }
}
