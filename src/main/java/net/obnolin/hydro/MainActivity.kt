/*
 * After the base engine setup, adds the water reminder and shortcut plugins from their factories
 * plus a new AdEventBridge. Ad events then reach this engine whenever this screen was the one
 * attached last.
 */
package net.obnolin.hydro

import app.ads.AdEventBridge
import io.flutter.embedding.engine.FlutterEngine
import net.obnolin.hydro.reminder.WaterReminderPlugin
import net.obnolin.hydro.shortcut.ShortcutMethodPlugin
import ui.resources.BaseFlutterActivity

/** The Flutter main screen; every notification and shortcut tap opens it. */
class MainActivity : BaseFlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(WaterReminderPlugin.getOrCreateInstance(this))
        flutterEngine.plugins.add(ShortcutMethodPlugin.obtain(this))
        flutterEngine.plugins.add(AdEventBridge())
    }
}
