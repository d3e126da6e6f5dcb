/*
 * Opens PDF documents. A downloaded copy is looked up by app, type, file name and address, and is
 * shown if its file is still on disk. Otherwise the document is downloaded and then shown from the
 * app's document directory.
 */
package app.pdf

import android.net.Uri
import app.helpers.SheetFileDownloader
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import models.MediaFile
import models.Product2
import storage.FileStorage
import storage.queryFile
import utils.DimensionUtils
import java.io.File

/** Shows a PDF of the app's content in PdfViewFragment, from its local copy or once downloaded. */
object PdfOpener {
    /** The product's technical sheet (its one link); clientData goes to the server as client_data. */
    fun openTechnicalSheet(activity: AppActivity, sheet: Product2, clientData: String?) {
        val link = sheet.technicalSheetLinks.firstOrNull() ?: return
        // For client data "abc" the address becomes the link followed by "?client_data=abc";
        // without client data the link is used as it is.
        open(activity, link.url + if (clientData != null) "?client_data=$clientData" else "", sheet.name, sheet.isShareable())
    }

    fun open(activity: AppActivity, url: String, title: String, shareable: Boolean) {
        val appId = activity.appPreferences.id.toInt()
        // The last path segment names the local file, and an address with no path segment opens
        // nothing.
        val name = Uri.parse(url).lastPathSegment ?: return
        val show = { path: String -> activity.show(PdfViewFragment.newInstance(path, shareable, title)) }
        val local = activity.dao.realm.queryFile(appId, MediaFile.documentType, name, url).findFirst()
        // A record marked as downloaded whose file has since been removed falls through to a new
        // download.
        if (local != null && local.downloaded && File(local.path).exists()) return show(local.path)
        SheetFileDownloader.downloadSheetFile(activity, appId, MediaFile.documentType, name, url, {
            // If the directory cannot be obtained after the download, nothing is shown.
            FileStorage.getDirectory(activity, appId, MediaFile.documentType)?.let { show(File(it, name).path) }
        }, {
            DimensionUtils.showMessage(activity, activity.getString(R.string.sheet_download_failed))
        })
    }
}
