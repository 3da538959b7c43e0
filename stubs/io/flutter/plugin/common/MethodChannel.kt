// Stand-in for Flutter's platform channels (not served here): no codec and no engine. The binary
// messenger is where the Dart side meets the app: a Dart call goes to the handler set for its
// channel, and what the app invokes on Dart is kept in sentToDart.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
  }

  fun invokeMethod(method: String, arguments: Any?) {
    messenger.sentToDart.add(MethodCall(method, arguments))
  }
}

class BasicMessageChannel {
  fun interface Reply<T> {
    fun reply(reply: T?)
  }
}

class BinaryMessenger {
  val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
  val sentToDart = ArrayList<MethodCall>()

  /** A call from the Dart side; its reply is filled in when the app answers, now or later. */
  fun callFromDart(channel: String, method: String, arguments: Any? = null) = DartReply().also {
    handlers[channel]?.onMethodCall(MethodCall(method, arguments), it) ?: it.notImplemented()
  }
}

class DartReply : MethodChannel.Result {
  var answered = false
  var value: Any? = null
  var errorCode: String? = null

  override fun success(result: Any?) { answered = true; value = result }
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    answered = true
    this.errorCode = errorCode
  }
  override fun notImplemented() = error("notImplemented", null, null)
  override fun toString() = if (!answered) "(no answer yet)" else errorCode?.let { "error $it" } ?: "$value"
}
