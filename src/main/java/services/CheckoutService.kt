package services

import com.mirivia.app720.app.AppActivity
import fragments.CategoryFragment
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
        activity.show(CategoryFragment.newInstance(category.id))
    }
}
