package services

import app.briritra.ImioManager
import app.helpers.CategoryCodeDialog
import com.mirivia.app720.app.AppActivity
import fragments.CategoryFragment
import model.Category

/**
 * Opens the app's screens.
 */
object CheckoutService {
    /**
     * A locked category first asks for its code (or, once a code opened it, whether to use that code
     * again); an IMIO category loads its page; then the category's content opens.
     */
    fun openCategory(activity: AppActivity, categoryId: String, codeChecked: Boolean = false) {
        val category = activity.dao.categories().findCategory(categoryId) ?: return
        if (!codeChecked && category.kind() == Category.typeLocked) {
            if (category.code.isEmpty()) {
                CategoryCodeDialog.showCodeCheckDialog(activity, category.id, category.accessCode)
            } else {
                CategoryCodeDialog.showCategoryCodeDialog(activity, category)
            }
        } else if (category.imioUrl.isNotEmpty()) {
            ImioManager.onCategoryImioClick(activity, category)
        } else {
            openCategory(activity, category)
        }
    }

    fun openCategory(activity: AppActivity, category: Category) {
        activity.show(CategoryFragment.newInstance(category.id))
    }

    fun openSheet(activity: AppActivity, sheetId: String, categoryId: String?) {
        TODO("issue 6")
    }

    fun showLogin(activity: AppActivity) {
        TODO("issue 7")
    }
}
