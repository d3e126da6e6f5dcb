/*
 * Locates per-app media folders in internal storage and builds Realm queries for media file
 * records.
 */
package storage

import android.content.Context
import io.realm.Realm
import io.realm.RealmQuery
import models.MediaFile
import java.io.File

/** Where the app's downloaded files live: one folder per app and kind of file. */
object FileStorage {
    /**
     * Returns null when the folder neither exists nor can be created. mkdirs also creates the
     * parent folders, so id 7 and type img give files/media/7/img.
     */
    fun getDirectory(context: Context, id: Int, typeId: String): File? =
        File(context.filesDir, "media/$id/$typeId").takeIf { it.isDirectory || it.mkdirs() }
}

/** The local copy of a sheet's image or document, once downloaded. */
fun Realm.querySheetFile(type: String, sheetId: String, fileId: String): RealmQuery<MediaFile> =
    where(MediaFile::class.java).equalTo("type", type).equalTo("sheetId", sheetId).equalTo("fileId", fileId).equalTo("downloaded", true)

/**
 * Matches a record only when app id, type, name and url all agree, so a changed url finds no
 * record.
 */
fun Realm.queryFile(id: Int, typeId: String, name: String, url: String): RealmQuery<MediaFile> =
    where(MediaFile::class.java).equalTo("appId", id).equalTo("type", typeId).equalTo("name", name).equalTo("url", url)
