// Stands in for Flutter's embedding (ActivityAware): called members only.
package io.flutter.embedding.engine.plugins.activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    /**
     * Never called by this stub's registry, which always detaches fully; Flutter calls this pair
     * around configuration changes.
     */
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
