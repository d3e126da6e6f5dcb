/*
 * Writes bitmaps as PNG files in a boards folder under the app's private files.
 */
package storage

import android.content.Context
import android.graphics.Bitmap
import logging.Logger
import java.io.File

object ImageFiles {
    /**
     * Saves the bitmap as a PNG named after id in the app's files and returns its path, or "" when there is no
     * bitmap (a view not laid out has no drawing cache) or it could not be written.
     */
    fun saveBitmap(context: Context, bitmap: Bitmap?, id: String): String {
        if (bitmap == null) return ""
        // The result of mkdirs is ignored; if the folder is missing, the write throws and the
        // catch returns an empty path. Saving again with the same id overwrites the earlier file.
        val file = File(File(context.filesDir, "boards").apply { mkdirs() }, "$id.png")
        return try {
            // PNG is lossless, so the quality of 100 has no effect, and use closes the stream even
            // when compress throws.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            file.absolutePath
        } catch (e: Exception) {
            Logger.tag("ImageFiles").error(e)
            ""
        }
    }
}
