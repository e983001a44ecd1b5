// Stands in for Flutter's embedding (PluginRegistry's listeners): called members only.
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    fun interface NewIntentListener {
        fun onNewIntent(intent: Intent): Boolean
    }
}
