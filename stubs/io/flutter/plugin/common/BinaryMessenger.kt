// Stands in for Flutter's embedding (BinaryMessenger); Flutter is not served here and no Dart runs.
// Method calls pass as objects, not encoded bytes, between the app's channels and whoever plays Dart.
package io.flutter.plugin.common

open class BinaryMessenger {
    internal val handlers = LinkedHashMap<String, MethodChannel.MethodCallHandler>()

    /** The channels that have a handler on this messenger. */
    val channels: Set<String> get() = handlers.keys

    /** A method call as Dart makes it; answers what the handler replied by the time it returned. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): DartReply {
        val reply = DartReply()
        val handler = handlers[channel] ?: return reply.apply { status = "no handler on $channel" }
        try {
            handler.onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            reply.error("error", e.toString(), null)
        }
        return reply
    }

    /** What Dart gets back from one call: success and its value, an error, notImplemented, or nothing yet. */
    class DartReply : MethodChannel.Result {
        var status = "no reply"
        var value: Any? = null

        override fun success(result: Any?) = answer("success", result)
        /**
         * errorDetails is dropped here, while Flutter passes it on to Dart.
         */
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            answer("error", "$errorCode: $errorMessage")
        override fun notImplemented() = answer("notImplemented", null)

        private fun answer(status: String, value: Any?) {
            check(this.status == "no reply") { "a method call may be answered only once" }
            this.status = status
            this.value = value
        }

        override fun toString() = if (status == "success" || status == "error") "$status $value" else status
    }

    companion object {
        /** Hears what the app sends to Dart (invokeMethod): channel, method, arguments. */
        @JvmStatic
        var dart: ((channel: String, method: String, arguments: Any?) -> Unit)? = null
    }
}
