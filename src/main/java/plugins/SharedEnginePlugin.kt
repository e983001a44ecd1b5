/*
 * The engine callbacks keep no state, so one instance can sit on several engines at once. The
 * private constructor makes getInstance the only way to obtain it.
 */
package plugins

import io.flutter.embedding.engine.plugins.FlutterPlugin

/** One plugin instance shared by the engines that add it; the native side calls none of its methods. */
class SharedEnginePlugin private constructor() : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    companion object {
        private val instance = SharedEnginePlugin()

        @JvmStatic
        fun getInstance() = instance
    }
}
