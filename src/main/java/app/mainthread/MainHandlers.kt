/*
 * Builds Handlers on a looper whose messages are asynchronous, so sync barriers don't hold them
 * back. On Android P and later it calls the static createAsync factory. Earlier versions use the
 * hidden constructor with an async flag, or a plain Handler if that constructor is absent.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandlers {
  @Volatile
  private var choreographer: Choreographer? = null

  /**
   * runCatching means a failure in reflection or in HandlerContext construction leaves
   * handlerContext null, and object initialisation still succeeds.
   */
  private val handlerContext = runCatching {
    HandlerContext(
      handler = createMainHandler(Looper.getMainLooper())
    )
  }.getOrNull()

  // Builds an asynchronous handler, through reflection since the APIs are hidden or newer than minSdk.
  fun createMainHandler(looper: Looper): Handler = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
      Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        .invoke(null, looper) as Handler
    else -> {
      val constructor = try {
        Handler::class.java.getDeclaredConstructor(
          Looper::class.java,
          Handler.Callback::class.java,
          Boolean::class.java
        )
      } catch (e: NoSuchMethodException) {
        // This returns from createMainHandler itself, so the result is an ordinary Handler without
        // async messages.
        return Handler(looper)
      }

      // The arguments are looper, a null Callback and async set to true.
      constructor.newInstance(looper, null, true)
    }
  }
}
