/*
 * Both engine callbacks are empty, so attaching this plugin opens no channel and keeps no state.
 */
package plugins

import io.flutter.embedding.engine.plugins.FlutterPlugin

/** A plugin of the water reminder engine; the native side calls none of its methods. */
class EnginePlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}
