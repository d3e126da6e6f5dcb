/*
 * Shows an ad, looked up by id, in a dialog with its title and image. The ad is marked seen before
 * it is shown, so it appears at most once per session.
 */
package app.helpers

import android.widget.ImageView
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.squareup.picasso.Picasso

/** Shows one of the app's ads over the screen, at most once per session. */
object AdDisplayHelper {
    fun showAd(activity: AppActivity, adId: Long) {
        if (activity.isFinishing || activity.settings.isAdSeenThisSession(adId.toString())) return
        val ad = activity.dao.adDao.findById(adId) ?: return
        // Recorded before the dialog is built, so later calls in the session return early even if
        // this dialog is dismissed at once.
        activity.settings.addSeenAd(adId.toString())
        val image = ImageView(activity).apply { adjustViewBounds = true }
        // Without an image address the dialog shows only the title above an empty image view.
        if (ad.imageUrl.isNotBlank()) Picasso.get().load(ad.imageUrl).into(image)
        MaterialDialog.Builder(activity)
            .title(ad.title)
            .customView(image, false)
            .positiveText(android.R.string.ok)
            .show()
    }
}
