/*
 * Builds the Realm query for media file records still marked not downloaded, which DownloadTask
 * reads and then narrows by id.
 */
package queries

import io.realm.Realm
import io.realm.RealmQuery
import models.MediaFile

object DownloadQueries {
    /** The files not downloaded yet. */
    fun pendingDownloads(realm: Realm): RealmQuery<MediaFile> = realm.where(MediaFile::class.java).equalTo("downloaded", false)
}
