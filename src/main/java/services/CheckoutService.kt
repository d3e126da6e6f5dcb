package services

import com.mirivia.app720.app.AppActivity
import fragments.CategoryFragment
import fragments.FormFragment
import model.Category

/**
 * Opens the app's screens.
 */
object CheckoutService {
    fun openCategory(activity: AppActivity, categoryId: String, codeChecked: Boolean = false) {
        val category = activity.dao.categories().findCategory(categoryId) ?: return
        openCategory(activity, category)
    }

    fun openCategory(activity: AppActivity, category: Category) {
        if (category.form != null) return openForm(activity, category.id)
        activity.show(CategoryFragment.newInstance(category.id))
    }

    /** The form that the category carries. */
    fun openForm(activity: AppActivity, categoryId: String) {
        activity.show(FormFragment.newInstance(categoryId))
    }
}
