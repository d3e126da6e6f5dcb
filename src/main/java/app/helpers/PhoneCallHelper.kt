/*
 * Shows a confirmation dialog titled with the phone number, and only the positive button dials it
 * through the activity's dialNumber extension. Cancelling or dismissing the dialog closes it
 * without dialing. callPhoneNumber adapts the dialog's positive-button callback to that single
 * dial call.
 */
package app.helpers

import androidx.appcompat.app.AppCompatActivity
import app.utils.dialNumber
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.lessines.R

object PhoneCallHelper {
    fun showCallConfirmation(activity: AppCompatActivity, phoneNumber: String) {
        MaterialDialog.Builder(activity)
            .title(phoneNumber)
            .content(R.string.dialog_phone_call)
            .positiveText(android.R.string.yes)
            .onPositive { dialog, which -> callPhoneNumber(activity, phoneNumber, dialog, which) }
            .negativeText(android.R.string.cancel)
            .cancelable(true)
            .show()
    }

    private fun callPhoneNumber(
        activity: AppCompatActivity,
        phoneNumber: String,
        dialog: MaterialDialog,
        action: DialogAction,
    ) {
        activity.dialNumber(phoneNumber)
    }
}
