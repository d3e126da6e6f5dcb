/*
 * Shows dialogs that ask for a category access code, compares the entry, stores it through
 * AddressSaver inside a Realm transaction and then opens the category with CheckoutService.
 * showCodeCheckDialog compares the entry with a code passed in by the caller.
 * showCategoryCodeDialog starts either a fresh entry dialog or, when the category already has a
 * code, a dialog offering to continue or to change it. Both sides of a comparison are trimmed and
 * lowercased with the default locale, and every mismatch shows the same wrong-code dialog.
 * buildCodeDialog supplies the shared layout, with the input masked as a password.
 */
package app.helpers

import database.AddressSaver
import model.Category
import services.CheckoutService
import app.utils.asText
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import io.realm.Realm
import java.util.Locale

object CategoryCodeDialog {
    /**
     * The expected code and the input are compared trimmed and lowercased.
     */
    fun showCodeCheckDialog(activity: AppActivity, categoryId: String, code: String) {
        // Each submitted entry goes to checkEnteredCode, which compares it with the caller's code,
        // not with a stored category value.
        buildCodeDialog(activity)
            .input(activity.getString(R.string.code), "") { dialog, sequence -> checkEnteredCode(code, activity, categoryId, dialog, sequence) }
            .show()
    }

    private fun checkEnteredCode(
        code: String,
        activity: AppActivity,
        categoryId: String,
        dialog: MaterialDialog,
        sequence: CharSequence,
    ) {
        // For example, an entry of "  AbC " matches an expected code of "abc" after trimming and
        // lowercasing.
        val enteredCode = sequence.trim().asText().lowercase(Locale.getDefault())
        if (enteredCode == code.trim().lowercase(Locale.getDefault())) {
            // The transaction finishes before the category opens. It saves the expected code
            // exactly as passed in, not the normalized entry.
            activity.dao.realm.executeTransaction { realm -> saveCategoryCode(categoryId, code, realm) }
            CheckoutService.openCategory(activity, categoryId, true)
        } else {
            MaterialDialog.Builder(activity)
                .title(activity.resources.getString(R.string.dialog_wrong_code_title))
                .content(activity.resources.getString(R.string.dialog_wrong_code_content))
                .cancelable(true)
                .positiveText(activity.resources.getString(android.R.string.ok))
                .show()
        }
    }

    private fun saveCategoryCode(categoryId: String, code: String, realm: Realm) {
        AddressSaver(realm).categories().saveCode(categoryId, code)
    }

    /**
     * Used when a code is already stored. Continue opens the category without asking again, and
     * change leads to a new entry dialog.
     */
    private fun showCodeChangeDialog(activity: AppActivity, categoryId: String) {
        MaterialDialog.Builder(activity)
            .title(activity.resources.getString(R.string.dialog_enter_code_title_category))
            .content(activity.resources.getString(R.string.dialog_enter_code_same_code))
            .negativeText(activity.resources.getString(R.string.change))
            .positiveText(activity.resources.getString(R.string.text_continue))
            .cancelable(true)
            .onPositive { dialog, which -> openCategory(activity, categoryId, dialog, which) }
            .onNegative { dialog, which -> editCategoryCode(activity, categoryId, dialog, which) }
            .show()
    }

    private fun openCategory(
        activity: AppActivity,
        categoryId: String,
        dialog: MaterialDialog,
        action: DialogAction,
    ) {
        // The category is looked up again by id. If it is no longer found, the dialog closes
        // without opening anything.
        activity.dao.categories().findCategory(categoryId)?.let {
            CheckoutService.openCategory(activity, it.id, true)
        }
    }

    private fun editCategoryCode(
        activity: AppActivity,
        categoryId: String,
        dialog: MaterialDialog,
        action: DialogAction,
    ) {
        activity.dao.categories().findCategory(categoryId)?.let {
            showEnterCodeDialog(activity, it.id)
        }
    }

    private fun showEnterCodeDialog(activity: AppActivity, categoryId: String) {
        buildCodeDialog(activity)
            .input(activity.getString(R.string.code), "") { dialog, sequence -> verifyCodeEntry(activity, categoryId, dialog, sequence) }
            .show()
    }

    private fun verifyCodeEntry(activity: AppActivity, categoryId: String, dialog: MaterialDialog, sequence: CharSequence) {
        // A blank entry becomes null, so it falls through to the wrong-code dialog.
        val codeEntered = sequence.trim().asText().lowercase(Locale.getDefault()).takeIf { it.isNotEmpty() }
        if (codeEntered != null) {
            // Only the category's own code is saved and opens it.
            activity.dao.categories().findCategory(categoryId)?.takeIf { codeEntered == it.accessCode.trim().lowercase(Locale.getDefault()) }?.let {
                // The saved value is the trimmed, lowercased entry, and it is stored through
                // saveEnteredCode rather than saveCode.
                activity.dao.realm.executeTransaction { realm -> saveEnteredCode(categoryId, codeEntered, realm) }
                CheckoutService.openCategory(activity, it.id, true)
                // Returning skips the wrong-code dialog. That dialog is reached on blank input, a
                // wrong code or an unknown category.
                return
            }
        }
        MaterialDialog.Builder(activity)
            .title(activity.resources.getString(R.string.dialog_wrong_code_title))
            .content(activity.resources.getString(R.string.dialog_wrong_code_content))
            .cancelable(true)
            .positiveText(activity.resources.getString(android.R.string.ok))
            .show()
    }

    private fun saveEnteredCode(categoryId: String, codeEntered: String, realm: Realm) {
        AddressSaver(realm).categories().saveEnteredCode(categoryId, codeEntered)
    }

    /**
     * An empty stored code leads straight to entry. Otherwise the user first chooses between
     * continuing and changing the code.
     */
    fun showCategoryCodeDialog(activity: AppActivity, category: Category) {
        if (category.code.isEmpty()) {
            showEnterCodeDialog(activity, category.id)
        } else {
            showCodeChangeDialog(activity, category.id)
        }
    }

    /**
     * Callers add their own input callback to the returned builder and then show it.
     */
    private fun buildCodeDialog(activity: AppActivity): MaterialDialog.Builder {
        return MaterialDialog.Builder(activity)
            .title(activity.resources.getString(R.string.dialog_enter_code_title_category))
            .content(activity.resources.getString(R.string.dialog_enter_code_content_category))
            // 128 is InputType.TYPE_TEXT_VARIATION_PASSWORD
            .inputType(128)
            .negativeText(activity.resources.getString(android.R.string.cancel))
            .cancelable(true)
    }
}
