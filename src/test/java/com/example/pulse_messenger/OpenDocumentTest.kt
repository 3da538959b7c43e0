/*
 * Robolectric tests of openDocument, which answers true and starts a chooser, read the wrapped
 * view intent from the EXTRA_INTENT of the next started activity. A file under filesDir is shared
 * as a content Uri with read permission, and a URL is passed on as it is. Paths that resolve
 * elsewhere, and an empty path, give false.
 */
package com.example.pulse_messenger

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenDocumentTest {
  private fun MainActivity.chosen() =
    shadowOf(this).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

  @Test fun aLocalFileOpensThroughTheFileProviderAndAUrlAsItIs() {
    val activity = startApp().get()
    val file = File(activity.filesDir, "media/documents/report.pdf")
    file.parentFile!!.mkdirs()
    file.writeText("%PDF-1.4")
    assertEquals(true, activity.dart("openDocument", "path" to file.path).value)
    val view = activity.chosen()
    assertEquals("content", view.data!!.scheme)
    assertEquals("com.example.pulse_messenger.fileprovider", view.data!!.authority)
    assertEquals("application/pdf", view.type)
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The provider reports the type and serves the file's bytes through the content Uri.
    assertEquals("application/pdf", activity.contentResolver.getType(view.data!!))
    assertEquals("%PDF-1.4", activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    assertEquals(true, activity.dart("openDocument", "path" to "https://example.com/a.pdf").value)
    assertEquals("https://example.com/a.pdf", activity.chosen().dataString)
  }

  @Test fun aFileOutsideTheFilesDirOrAnEmptyPathGivesFalse() {
    val activity = startApp().get()
    val outside = File(activity.cacheDir, "secret.txt").apply { writeText("x") }
    assertEquals(false, activity.dart("openDocument", "path" to outside.path).value)
    // The .. segments resolve into the cache directory, so this path counts as outside filesDir.
    val climbing = File(activity.filesDir, "media/../../cache/secret.txt")
    assertEquals(false, activity.dart("openDocument", "path" to climbing.path).value)
    assertEquals(false, activity.dart("openDocument", "path" to "").value)
  }
}
