/*
 * Shares a product sheet through ShareBuilder with its locally stored images and documents, plus a
 * technical-sheet PDF when one is downloaded, and wires up the share button. A button click plays
 * a bounce and calls openTechnicalSheet. That method either downloads the sheet's single
 * technical-sheet link into a cache file first, or shares straight away. shareSheet looks up each
 * image and document with querySheetFile and turns the stored paths into content URIs through the
 * app's FileProvider authority. Entries with no stored record are left out, and an exception while
 * building the share shows a generic error message.
 */
package app.helpers

import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.android.material.floatingactionbutton.FloatingActionButton
import models.MediaFile
import models.Product2
import storage.querySheetFile
import tools.ShareBuilder
import utils.DimensionUtils
import java.io.File

object SheetShareHelper {

    fun shareSheet(activity: AppActivity, sheet: Product2, technicalSheet: Uri?) {
        val images = ArrayList<Uri>()
        val technicalSheets = ArrayList<Uri>()

        // The three alternate product types look up their pictures under the alternate image type;
        // every other type uses the default one.
        val imageType = when (sheet.type) {
            Product2.firstAlternateType,
            Product2.secondAlternateType,
            Product2.thirdAlternateType -> MediaFile.alternateImageType
            else -> MediaFile.defaultImageType
        }

        // Only the first 12 images are considered, and those without a stored file are dropped, so
        // fewer may be attached.
        sheet.images.take(12).forEach {
            activity.dao.realm.querySheetFile(imageType, sheet.id, it.id)
                .findFirst()?.let {
                images.add(FileProvider.getUriForFile(activity, "com.mirivia.lessines.fileprovider", File(it.path)))
            }
        }

        sheet.documents.forEach {
            activity.dao.realm.querySheetFile(MediaFile.documentType, sheet.id, it.id)
                .findFirst()?.let {
                technicalSheets.add(FileProvider.getUriForFile(activity, "com.mirivia.lessines.fileprovider", File(it.path)))
            }
        }

        // The downloaded technical sheet is added after the sheet's own documents.
        technicalSheet?.also {
            technicalSheets.add(it)
        }

        try {
            ShareBuilder(activity)
                .title(activity.getString(R.string.share_with))
                .subject(sheet.name)
                .text(HtmlCompat.fromHtml(sheet.description, HtmlCompat.FROM_HTML_MODE_LEGACY).toString())
                .images(images)
                .files(technicalSheets)
                .share()
        } catch (ex: Exception) {
            DimensionUtils.showMessage(activity, activity.getString(R.string.an_error_has_occurred))
        }

    }

    fun setupShareButton(
        floatingActionButtonShare: FloatingActionButton,
        activity: AppActivity,
        visible: Boolean,
        sheetId: String,
        techSheetClientId: String?
    ) {
        // When hidden, the button is set to GONE and its click listener is left as it was.
        if (visible) {
            floatingActionButtonShare.visibility = View.VISIBLE
            floatingActionButtonShare.setOnClickListener { view ->
                onShareClick(floatingActionButtonShare, activity, sheetId, techSheetClientId, view)
            }
        } else {
            floatingActionButtonShare.visibility = View.GONE
        }
    }

    private fun onShareClick(
        floatingActionButtonShare: FloatingActionButton,
        activity: AppActivity,
        sheetId: String,
        techSheetClientId: String?,
        view: View
    ) {
        YoYo.with(Techniques.BounceIn)
            .duration(300)
            .playOn(floatingActionButtonShare)

        openTechnicalSheet(activity, sheetId, techSheetClientId)
    }

    fun openTechnicalSheet(activity: AppActivity, sheetId: String, techSheetClientId: String?) {
        // The sheet is loaded by id. If it is missing, nothing is shared.
        val sheet = activity.dao.sheetDao.findById(sheetId) ?: return
        // The download path is taken only when techSheet() is non-null and there is exactly one
        // link. Otherwise the sheet is shared without a technical sheet.
        if (sheet.techSheet() != null && sheet.technicalSheetLinks.size == 1) {
            val link = sheet.technicalSheetLinks[0]
            // The dialog is dismissed as soon as the response arrives, whether the download
            // succeeded or failed.
            val dlg = MaterialDialog.Builder(activity)
                .content(R.string.pleas_wait)
                .progress(true, 100)
                .cancelable(true)
                .show()
            // The temp file lives in cacheDir and its name includes the sheet name, with its
            // path separators replaced so that the file stays in that folder.
            val tempFile = File.createTempFile("ficheTechnique_${sheet.name.replace(File.separatorChar, '_')}_", ".pdf", activity.cacheDir)
            // When techSheetClientId is set it is sent as the client_data query parameter.
            Fuel.download(link.url + if (techSheetClientId != null) "?client_data=$techSheetClientId" else "")
                .fileDestination { _, _ ->
                    tempFile
                }
                .response { _, _, result ->
                    dlg.dismiss()
                    when (result) {
                        is Result.Success -> {
                            // The sheet is loaded again inside the asynchronous callback instead
                            // of reusing the earlier object. If it is gone by then, nothing is
                            // shared.
                            activity.dao.sheetDao.findById(sheetId)?.also {
                                val uri = FileProvider.getUriForFile(
                                    activity,
                                    "com.mirivia.lessines.fileprovider",
                                    tempFile
                                )
                                shareSheet(activity, it, uri)
                            }
                        }
                        is Result.Failure -> {
                            // A failed download shows a message and nothing is shared.
                            DimensionUtils.showMessage(
                                activity,
                                "Le téléchargement de la fiche technique a échoué"
                            )
                        }
                    }
                }
        } else {
            // Without a single technical-sheet link, the sheet is shared with null, so only its
            // stored files are attached.
            shareSheet(activity, sheet, null)
        }
    }
}
