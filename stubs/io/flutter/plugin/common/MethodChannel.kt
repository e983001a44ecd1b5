// Stands in for Flutter's embedding (MethodChannel): called members only.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /** A call to Dart; the stand-in hands it to whoever plays Dart, if anyone listens. */
    fun invokeMethod(method: String, arguments: Any?) {
        // This ignores the channel's messenger, so every engine's calls reach the one static
        // listener.
        BinaryMessenger.dart?.invoke(name, method, arguments)
    }
}
