/*
 * Downloads a sheet file into the folder FileStorage gives for the id and type, showing a progress
 * dialog that cannot be cancelled while it runs. On success, the matching record found by
 * queryFile gets the file's absolute path and its downloaded flag in an async Realm write. The
 * dialog closes before onSuccess or onFailure is called. When there is no folder, or an older copy
 * cannot be deleted, nothing happens and neither callback runs.
 */
package app.helpers

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.lessines.R
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import storage.FileStorage
import storage.queryFile
import java.io.File

object SheetFileDownloader {
    fun downloadSheetFile(
        context: Context,
        id: Int,
        typeId: String,
        name: String,
        url: String,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        val parentDir = FileStorage.getDirectory(context, id, typeId)
        parentDir?.let { parentDir ->
            val file = File(parentDir, name)
            // An older copy with the same name is deleted first. If deleting fails, the download
            // is skipped without notice.
            if (!file.exists() || file.delete()) {
                val dialog = MaterialDialog.Builder(context)
                    .content(R.string.pleas_wait)
                    .progress(true, 100)
                    .cancelable(false)
                    .show()
                file.also {
                    // The destination lambda returns the same File, so Fuel writes straight to
                    // parentDir/name.
                    Fuel.download(url)
                        .fileDestination { _, _ -> it }
                        .response { _, _, result ->
                            when (result) {
                                is Result.Success -> {
                                    // Only a file that is on disk after the transfer gets its
                                    // record updated.
                                    if (file.exists()) {
                                        // Stores the local path of the downloaded file
                                        RealmHelper.executeAsync({ dao ->
                                            dao.realm.queryFile(
                                                id,
                                                typeId,
                                                name,
                                                url
                                            ).findFirst()?.also {
                                                // The record is found by id, type, name and url. If
                                                // none matches, the write changes nothing but still
                                                // ends in one of the callbacks below.
                                                it.path = file.absolutePath
                                                it.downloaded = true
                                            }
                                        }, {
                                            // The first handler after the write leads to onSuccess
                                            // and the second to onFailure. Both close the dialog
                                            // first.
                                            dialog.dismiss()
                                            onSuccess()
                                        }, {
                                            dialog.dismiss()
                                            onFailure()
                                        })
                                    }
                                }
                                is Result.Failure -> {
                                    // A failed transfer skips the database write and reports
                                    // failure right away.
                                    dialog.dismiss()
                                    onFailure()
                                }
                            }
                        }
                }
            }
        }
    }
}
