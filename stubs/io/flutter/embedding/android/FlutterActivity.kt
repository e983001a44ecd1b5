// Stands in for Flutter's embedding (FlutterActivity): no Dart UI is drawn. On create it takes the cached
// engine its intent names, or makes its own, runs configureFlutterEngine and attaches the plugins to itself;
// it hands them new intents and activity results, and detaches them (destroying its own engine) at the end.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set
    private var ownsEngine = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engineId = intent.getStringExtra(EXTRA_CACHED_ENGINE_ID)
        val engine = if (engineId != null) {
            checkNotNull(FlutterEngineCache.getInstance().get(engineId)) { "no cached engine '$engineId'" }
        } else {
            ownsEngine = true
            FlutterEngine(this)
        }
        flutterEngine = engine
        configureFlutterEngine(engine)
        engine.plugins.attachToActivity(this)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        flutterEngine?.plugins?.onNewIntent(intent)
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        flutterEngine?.plugins?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        flutterEngine?.let { engine ->
            engine.plugins.detachFromActivity(this)
            if (ownsEngine) engine.destroy()
        }
        super.onDestroy()
    }

    /**
     * Flutter's builder also adds extras such as the background mode and whether to destroy the
     * engine with the activity; this one sets only the engine id.
     */
    class CachedEngineIntentBuilder(private val activityClass: Class<out FlutterActivity>, private val engineId: String) {
        fun build(context: Context): Intent = Intent(context, activityClass).putExtra(EXTRA_CACHED_ENGINE_ID, engineId)
    }

    companion object {
        const val EXTRA_CACHED_ENGINE_ID = "cached_engine_id"
    }
}
