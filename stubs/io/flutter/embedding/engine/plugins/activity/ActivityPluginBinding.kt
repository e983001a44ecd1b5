// Stands in for Flutter's embedding (ActivityPluginBinding): called members only.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

/**
 * Stub only stores listeners; Flutter's real binding has them called on new intents and activity
 * results.
 */
class ActivityPluginBinding(val activity: Activity) {
    internal val newIntentListeners = mutableListOf<PluginRegistry.NewIntentListener>()
    internal val activityResultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()

    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {
        newIntentListeners += listener
    }

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners += listener
    }
}
