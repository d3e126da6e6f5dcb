/*
 * Fetches pending media files with Fuel on a pool of three threads and records each finished
 * file's path in Realm. doInBackground takes a detached snapshot of the pending records, submits
 * one job per file and counts the jobs that return true. Each job opens its own Realm instance to
 * update its record, because a Realm instance is bound to the thread that opened it.
 */
package tasks

import android.os.AsyncTask
import com.github.kittinunf.fuel.Fuel
import com.mirivia.app720.app.AppActivity
import io.realm.Realm
import logging.Logger
import models.MediaFile
import queries.DownloadQueries
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Downloads the pending files into the app's storage (files/media/<type>/), three at a time, and
 * marks each one downloaded with its path. A failed file stays pending for the next run; a
 * cancelled task starts no new download. The result is the number of files downloaded.
 */
@Suppress("DEPRECATION")
class DownloadTask(activity: AppActivity) : AsyncTask<Void, Void, Int>() {
    private val directory = File(activity.filesDir, "media")
    /**
     * Set once the pool exists and still null before doInBackground starts; only this class writes
     * it.
     */
    var executor: ExecutorService? = null
        private set

    override fun doInBackground(vararg params: Void?): Int {
        // copyFromRealm detaches the records, so the pool threads can still read them after this
        // instance closes.
        val pending = Realm.getDefaultInstance().use { it.copyFromRealm(DownloadQueries.pendingDownloads(it).findAll()) }
        val pool = Executors.newFixedThreadPool(3).also { executor = it }
        // isCancelled is checked when each job starts, so jobs that are already running finish.
        val downloads = pending.map { file -> pool.submit(Callable { !isCancelled && download(file) }) }
        // shutdown lets queued jobs run but accepts no new ones, and it does not wait for them.
        pool.shutdown()
        // get blocks until each job ends, and a job that threw counts as not downloaded. Five
        // files with two failures return 3.
        return downloads.count { runCatching { it.get() }.getOrDefault(false) }
    }

    private fun download(file: MediaFile): Boolean {
        // The request is blocking; a null result means it failed, whatever the reason.
        val bytes = Fuel.get(file.url).response().third.component1()
        if (bytes == null) {
            Logger.tag(TAG).warn("download failed: ${file.url}")
            return false
        }
        // The file goes to media/<type>/<record id>, and an existing file at that path is
        // overwritten.
        val target = File(File(directory, file.type), file.id)
        target.parentFile?.mkdirs()
        target.writeBytes(bytes)
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // Re-reads the record in this thread's Realm; if it was meanwhile marked
                // downloaded or deleted, nothing changes.
                DownloadQueries.pendingDownloads(it).equalTo("id", file.id).findFirst()?.apply {
                    path = target.absolutePath
                    downloaded = true
                }
            }
        }
        return true
    }

    companion object {
        private const val TAG = "DownloadTask"
    }
}
