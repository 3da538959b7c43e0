/*
 * Runs the library parts one after another in a single Robolectric test and prints what each
 * callback sees, as a usage example with no assertions. The action mode's items are added after it
 * starts and are picked up by invalidate. The overflow pick then reaches the handler together with
 * the mode's title and subtitle. The other parts show a key-event reply reaching its callback, a
 * producer's cleanup block running when its channel closes, and a post to a main-thread handler
 * running once the main looper idles.
 */
package examples

import actionbar.ActionBarController
import android.app.Activity
import android.os.Looper
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import app.channel.CallbackFlows
import app.keyevent.KeyEventChannelHandler
import app.mainthread.MainHandlers
import input.KeyEventCallback
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

// The library parts in use: an action mode in an activity's action bar, a key-event reply, a
// producer waiting for its channel to close, and a main-thread handler.
// Run: mvn test -Dtest=LibraryExample
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
  @Test fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val controller = ActionBarController(activity, TextView(activity))
    val mode = controller.startActionMode(object : ActionMode.Callback {
      // Each callback prints a line and then returns true.
      override fun onCreateActionMode(mode: ActionMode, menu: Menu) = println("handler: create").let { true }
      override fun onPrepareActionMode(mode: ActionMode, menu: Menu) =
        println("handler: prepare, ${menu.size()} items").let { true }
      override fun onActionItemClicked(mode: ActionMode, item: MenuItem) =
        println("handler: clicked ${item.title} in '${mode.title}' / '${mode.subtitle}'").let { true }
      override fun onDestroyActionMode(mode: ActionMode) = println("handler: destroy")
    })
    mode.title = "Выбрано: 2"
    mode.subtitle = "Чат с Анной"
    mode.menu.add("Копировать")
    mode.menu.add("Удалить")
    // invalidate runs prepare again, which now sees the two added items.
    mode.invalidate()
    controller.contextView.overflowButton.performClick()
    val overflow = ShadowPopupMenu.getLatestPopupMenu()
    // Picks the second item from the overflow popup by calling the popup's click listener.
    shadowOf(overflow).onMenuItemClickListener.onMenuItemClick(overflow.menu.getItem(1))
    mode.finish()

    val callback = KeyEventCallback { println("key event handled by Dart: $it") }
    // Sends a reply with handled set to true through two nested handlers to the callback.
    KeyEventChannelHandler(KeyEventChannelHandler(callback)).reply(JSONObject("""{"handled": true}"""))

    runBlocking {
      val producer = produce<Int> {
        // close runs once the producer suspends waiting, and that runs the cleanup block.
        launch { close() }
        CallbackFlows.produceUntilClosed(this) { println("producer: channel closed, cleaning up") }
      }
      // receiveCatching returns once the channel is closed.
      producer.receiveCatching()
    }

    MainHandlers.createMainHandler(Looper.getMainLooper()).post { println("main handler: posted message ran") }
    // The posted block runs only once the main looper is idled.
    shadowOf(Looper.getMainLooper()).idle()
  }
}
