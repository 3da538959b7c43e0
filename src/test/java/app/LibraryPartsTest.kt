/*
 * Robolectric tests check three small library helpers: the key-event reply handler, the coroutine
 * helper that waits for a producer channel to close, and the factory for a main-looper Handler.
 * Each test drives its helper directly and records the outcome in local variables.
 */
package app

import android.os.Looper
import android.os.Message
import app.channel.CallbackFlows
import app.keyevent.KeyEventChannelHandler
import app.mainthread.MainHandlers
import input.KeyEventCallback
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
  /**
   * Wraps a recording KeyEventCallback in two nested KeyEventChannelHandler layers, sends the
   * reply, and returns what reached the callback. The !! fails the test if reply never calls back.
   */
  private fun handled(reply: Any?): Boolean {
    var handled: Boolean? = null
    KeyEventChannelHandler(KeyEventChannelHandler(KeyEventCallback { handled = it })).reply(reply)
    return handled!!
  }

  @Test fun aKeyEventReplySaysWhetherDartHandledTheKey() {
    assertTrue(handled(JSONObject("""{"handled": true}""")))
    assertFalse(handled(null))
    // Only a boolean true under "handled" counts as handled. A null reply, a missing key or a
    // non-boolean value all give false.
    assertFalse(handled(JSONObject("{}")))
    assertFalse(handled(JSONObject("""{"handled": "maybe"}""")))
  }

  @Test fun produceUntilClosedRunsItsBlockWhenTheChannelClosesOrTheWaitIsCancelled() = runBlocking {
    val ran = ArrayList<String>()
    val closing = produce<Int> {
      // The launched close runs once the producer suspends inside produceUntilClosed, so the block
      // sees the channel close.
      launch { close() }
      CallbackFlows.produceUntilClosed(this) { ran += "closed" }
    }
    closing.receiveCatching()
    lateinit var producer: ProducerScope<Int>
    val waiting = produce<Int> { producer = this; CallbackFlows.produceUntilClosed(this) { ran += "cancelled" } }
    yield()
    // A second produceUntilClosed on a scope that is already waiting is expected to throw
    // IllegalStateException.
    assertThrows(IllegalStateException::class.java) {
      runBlocking { CallbackFlows.produceUntilClosed(producer) { } }
    }
    // Cancelling from the consumer side also runs the block.
    waiting.cancel()
    yield()
    assertEquals(listOf("closed", "cancelled"), ran)
  }

  @Test fun aMainHandlerIsAsynchronousAndRunsWhatIsPosted() {
    val handler = MainHandlers.createMainHandler(Looper.getMainLooper())
    var ran = false
    val message = Message.obtain(handler) { ran = true }
    handler.sendMessage(message)
    // Messages sent through the handler are marked asynchronous, so sync barriers do not hold them
    // back.
    assertTrue(message.isAsynchronous)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(ran)
  }
}
