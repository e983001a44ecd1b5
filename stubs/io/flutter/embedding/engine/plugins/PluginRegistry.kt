// Stands in for Flutter's embedding (the engine's plugin registry): add and has for the app, and what
// FlutterActivity needs to attach the plugins to its activity and hand them its intents and results.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class PluginRegistry(private val messenger: BinaryMessenger) {
    private val plugins = LinkedHashMap<Class<*>, FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    /** Attaches the plugin to the engine, and to the activity when one is attached; a class is added once. */
    fun add(plugin: FlutterPlugin) {
        if (has(plugin.javaClass)) return
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun has(pluginClass: Class<out FlutterPlugin>): Boolean = plugins.containsKey(pluginClass)

    fun attachToActivity(activity: Activity) {
        activityBinding?.let { detachFromActivity(it.activity) }
        val binding = ActivityPluginBinding(activity)
        activityBinding = binding
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    /** Detaches the plugins from this activity, unless another one has been attached since. */
    fun detachFromActivity(activity: Activity) {
        if (activityBinding?.activity !== activity) return
        activityBinding = null
        // This always makes the full detach; Flutter calls onDetachedFromActivityForConfigChanges
        // instead while the activity is changing configuration, and this stub never calls that
        // pair.
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
    }

    fun onNewIntent(intent: Intent) {
        activityBinding?.newIntentListeners?.toList()?.forEach { it.onNewIntent(intent) }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityBinding?.activityResultListeners?.toList()?.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    fun removeAll() {
        activityBinding?.let { detachFromActivity(it.activity) }
        plugins.values.forEach { it.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(messenger)) }
        plugins.clear()
    }
}
