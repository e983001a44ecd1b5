/*
 * Provides an edge-to-edge option for Flutter screens. After setupScreen, the window no longer
 * pads its content for the system bars, so a subclass must call it once the window exists and
 * handle those insets itself.
 */
package ui.resources

import androidx.core.view.WindowCompat
import io.flutter.embedding.android.FlutterActivity

/** The base of the app's Flutter screens. */
open class BaseFlutterActivity : FlutterActivity() {
    /** Lets the Flutter UI draw behind the system bars. */
    protected fun setupScreen() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }
}
