/*
 * Robolectric tests drive ActionBarController through one recording ActionMode.Callback. Its
 * create step adds the items in itemsInCreate, and its prepare, click and destroy steps append to
 * seen, so each test reads that list in order. JUnit builds a fresh instance for every test, so
 * the activity, the controller, seen and the flags never carry over between tests. The tests cover
 * the swap between the toolbar and the context bar, overflow picks reaching the callback, batched
 * preparation that recovers from a throwing prepare, stale finish calls, and a mode started on a
 * hidden bar whose destroy waits for the bar to hide again.
 */
package actionbar

import android.app.Activity
import android.os.Looper
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import mode.ActionMenuInflater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class ActionBarControllerTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val controller = ActionBarController(activity, TextView(activity))
  private val seen = ArrayList<String>()
  /**
   * This is read only inside onCreateActionMode, so it must be set before startActionMode. The
   * invalidate test empties it so that the overflow button starts out GONE.
   */
  private var itemsInCreate = listOf("Копировать", "Удалить")
  /**
   * When true, prepare adds an item, records whether the overflow button was already visible at
   * that moment, and then throws. This lets a test see that the button update waits until the
   * batch ends.
   */
  private var failPrepare = false

  private val handler = object : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
      itemsInCreate.forEach { menu.add(it) }
      return true
    }
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
      seen += "prepare"
      if (failPrepare) {
        menu.add("Ещё пункт")
        seen += "overflow shown while preparing: " + (controller.contextView.overflowButton.visibility == View.VISIBLE)
        throw IllegalStateException("prepare failed")
      }
      return true
    }
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
      seen += "clicked ${item.title}"
      return true
    }
    override fun onDestroyActionMode(mode: ActionMode) {
      seen += "destroy"
    }
  }

  /**
   * Picks the item at index from the most recent popup, which the overflow button opens, by
   * calling the popup's click listener directly. Index 0 is the first item added in create.
   */
  private fun pickInOverflow(index: Int) {
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(index))
  }

  /**
   * Runs all main-looper work that is due, such as animator frames and posted callbacks.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test fun aModeShowsInTheContextBarAndItsItemsReachTheHandler() {
    val mode = controller.startActionMode(handler)
    assertSame(mode, controller.actionMode)
    // Starting a mode prepares it once, right after create; create itself records nothing.
    assertEquals(listOf("prepare"), seen)
    assertEquals(View.VISIBLE, controller.contextView.visibility)
    // The context bar takes the toolbar's place, and the toolbar is made INVISIBLE rather than
    // GONE, so it keeps its layout space.
    assertEquals(View.INVISIBLE, controller.decorToolbar.toolbar.visibility)
    assertFalse(controller.overlayLayout.hideOnContentScroll)
    mode.title = "2 выбрано"
    mode.subtitle = "в чате"
    mode.setTitleOptional(true)
    assertEquals("2 выбрано" to "в чате", mode.title.toString() to mode.subtitle.toString())
    assertTrue(mode.isTitleOptional)
    val custom = TextView(activity)
    mode.customView = custom
    assertSame(controller.contextView, custom.parent)
    assertTrue(mode.menuInflater is ActionMenuInflater)
    assertEquals(2, mode.menu.size())
    // Both items sit in the overflow, so they are picked through the popup by index: here 1 is the
    // second item added in create.
    controller.contextView.overflowButton.performClick()
    pickInOverflow(1)
    assertEquals("clicked Удалить", seen.last())
    // A menu mode change makes the mode run prepare again, as the next assertion shows.
    mode.menu.changeMenuMode()
    assertEquals("prepare", seen.last())
    pickInOverflow(0)
    assertEquals("clicked Копировать", seen.last())
    controller.contextView.closeButton.performClick()
    assertEquals("destroy", seen.last())
    assertNull(controller.actionMode)
    assertEquals(View.GONE, controller.contextView.visibility)
    assertEquals(View.VISIBLE, controller.decorToolbar.toolbar.visibility)
    // After destroy, the old menu reference still works, but performing an action returns false
    // and a mode change no longer reaches prepare.
    assertFalse(mode.menu.performIdentifierAction(0, 0))
    mode.menu.changeMenuMode()
    assertEquals("destroy", seen.last())
  }

  @Test fun invalidatePreparesInOneBatchAndResumesUpdatesWhenPrepareThrows() {
    itemsInCreate = emptyList()
    val mode = controller.startActionMode(handler)
    assertEquals(View.GONE, controller.contextView.overflowButton.visibility)
    failPrepare = true
    // invalidate lets the exception thrown by prepare escape to its caller.
    assertThrows(IllegalStateException::class.java) { mode.invalidate() }
    assertEquals("overflow shown while preparing: false", seen.last())
    // Even though prepare threw, the held-back update still runs afterwards, so the item added
    // during prepare makes the overflow button visible.
    assertEquals(View.VISIBLE, controller.contextView.overflowButton.visibility)
  }

  /**
   * Starting a second mode destroys the first, so a later finish on the first must neither end the
   * current mode nor destroy anything again.
   */
  @Test fun finishingAStaleModeDoesNothing() {
    val first = controller.startActionMode(handler)
    val second = controller.startActionMode(handler)
    assertEquals(1, seen.count { it == "destroy" })
    first.finish()
    assertSame(second, controller.actionMode)
    assertEquals(1, seen.count { it == "destroy" })
  }

  @Test fun aModeOnAHiddenBarShowsItAndIsDestroyedOnceTheBarHidesAgain() {
    controller.hide()
    idle()
    // Once idled, hide leaves the container GONE and no animator running.
    assertEquals(View.GONE, controller.containerView.visibility)
    assertNull(controller.currentAnimator)
    val mode = controller.startActionMode(handler)
    assertEquals(View.VISIBLE, controller.containerView.visibility)
    idle()
    assertNull(controller.currentAnimator)
    // Finishing while the bar hides again parks the mode in deferredMode and holds back
    // onDestroyActionMode until the hide completes.
    mode.finish()
    assertSame(mode, controller.deferredMode)
    assertFalse("destroy" in seen)
    idle()
    assertEquals(listOf("destroy"), seen.filter { it == "destroy" })
    assertNull(controller.deferredModeCallback)
    assertEquals(View.GONE, controller.containerView.visibility)
    // The content translation is back at zero once the hide ends.
    assertEquals(0f, controller.contentView.translationY)
  }
}
