// Stand-in for androidx.core's FileProvider (not served here): shares files under the app's files
// dir as content://<authority>/files/<path>, serving their bytes and MIME type to the opening app.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import java.io.File

class FileProvider : ContentProvider() {
  companion object {
    /**
     * The files dir is the only root here, unlike androidx, which reads its roots from XML
     * meta-data.
     */
    private fun underRoot(context: Context, file: File): String {
      val root = context.filesDir.canonicalPath + File.separator
      val path = file.canonicalPath
      require(path.startsWith(root)) { "Failed to find configured root that contains $path" }
      return path.substring(root.length)
    }

    fun getUriForFile(context: Context, authority: String, file: File): Uri =
      Uri.Builder().scheme("content").authority(authority)
        .path("files/" + underRoot(context, file)).build()
  }

  private fun fileOf(uri: Uri): File {
    val file = File(context!!.filesDir, uri.path!!.removePrefix("/files/"))
    underRoot(context!!, file)
    return file
  }

  override fun onCreate() = true

  override fun getType(uri: Uri) =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileOf(uri).extension.lowercase())
      ?: "application/octet-stream"

  /**
   * Mode is ignored and the file always opens read-only, unlike androidx, which opens it in the
   * requested mode.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun query(uri: Uri, projection: Array<String>?, selection: String?,
    selectionArgs: Array<String>?, sortOrder: String?) = null

  override fun insert(uri: Uri, values: ContentValues?) = null

  override fun update(uri: Uri, values: ContentValues?, selection: String?,
    selectionArgs: Array<String>?) = 0

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
