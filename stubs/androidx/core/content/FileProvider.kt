// Stands in for androidx.core.content.FileProvider (androidx.core:core): offers files of the
// app's cache directory to other apps as content://<authority>/cache/<path>. The <cache-path>
// entry of res/xml/file_paths is what it serves; the paths file itself is not read.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * Ignores mode and always opens read-only; androidx opens with the requested mode.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * Ignores the projection and always returns both columns; androidx returns only the requested
     * ones.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = fileFor(context!!, uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFor(context!!, uri).extension) ?: "application/octet-stream"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")
    /**
     * Throws here; androidx deletes the file and returns 1, or 0 when that fails.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external deletes")

    companion object {
        /** The content URI of [file], which must lie in the cache directory. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val rel = file.canonicalFile.relativeTo(context.cacheDir.canonicalFile).invariantSeparatorsPath
            require(!rel.startsWith("..")) { "Failed to find configured root that contains $file" }
            return Uri.Builder().scheme("content").authority(authority).appendPath("cache").appendEncodedPath(rel).build()
        }

        private fun fileFor(context: Context, uri: Uri): File {
            val root = context.cacheDir.canonicalFile
            val file = File(root, uri.path.orEmpty().removePrefix("/cache/")).canonicalFile
            require(file.startsWith(root)) { "Resolved path jumped beyond configured root" }
            return file
        }
    }
}
