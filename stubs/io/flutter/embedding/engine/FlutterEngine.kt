// Stands in for Flutter's embedding (FlutterEngine): no Dart VM; a messenger and the plugins on it.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger

@Suppress("UNUSED_PARAMETER")
class FlutterEngine(context: Context) {
    val dartExecutor = BinaryMessenger()
    val plugins = PluginRegistry(dartExecutor)

    /**
     * This only detaches and drops the plugins; Flutter's destroy also stops Dart and the native
     * engine.
     */
    fun destroy() = plugins.removeAll()
}
