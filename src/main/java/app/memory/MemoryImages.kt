/*
 * Makes sure every image of a memory sheet exists as a local file. Missing images are downloaded
 * and their stored paths updated, then onReady is called once. If any single download fails, a
 * toast is shown instead of calling onReady.
 */
package app.memory

import android.widget.Toast
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import model.ImageContent
import storage.QueryHelper
import java.io.File

/** A memory sheet's images: the game shows them from files, so those not stored yet are downloaded first. */
object MemoryImages {
    fun fetch(activity: AppActivity, sheetId: String, onReady: () -> Unit) {
        val realm = activity.dao.realm
        val missing = activity.dao.sheetDao.findById(sheetId)?.items().orEmpty()
            .mapNotNull { QueryHelper.query(realm, ImageContent.modelClass(), sheetId, it.contentId()).findFirst() as ImageContent? }
            .filter { !File(it.imagePath()).isFile }
        // When every file already exists, onReady runs at once and synchronously.
        if (missing.isEmpty()) return onReady()
        val dir = File(activity.filesDir, "memory/$sheetId").apply { mkdirs() }
        // left counts outstanding downloads, so whichever callback finishes last decides the
        // outcome, whatever order they finish in.
        var left = missing.size
        var failed = false
        for (content in missing) {
            // Only the id is copied out, and the callback reloads the object inside its own
            // transaction.
            val id = content.id
            val file = File(dir, content.url.substringAfterLast('/'))
            Fuel.download(content.url).fileDestination { _, _ -> file }.response { _, _, result ->
                if (result is Result.Success) {
                    realm.executeTransaction { r -> r.where(ImageContent::class.java).equalTo("id", id).findFirst()?.path = file.absolutePath }
                } else {
                    failed = true
                }
                if (--left == 0) {
                    // With three images of which one fails, onReady never runs. The two saved
                    // paths stay stored, so the next call downloads only the failed image.
                    if (failed) Toast.makeText(activity, R.string.memory_images_failed, Toast.LENGTH_LONG).show() else onReady()
                }
            }
        }
    }
}
