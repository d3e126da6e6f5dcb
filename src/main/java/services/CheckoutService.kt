package services

import app.memory.MemoryFragment
import app.memory.MemoryImages
import com.mirivia.app720.app.AppActivity
import fragments.CategoryFragment
import model.Category
import models.Product2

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

    /** Opens the game of a sheet by its label: the memory game, once its images are stored. */
    fun openGame(activity: AppActivity, sheet: Product2, categoryId: String?) {
        val sheetId = sheet.id
        when (sheet.label()) {
            Product2.typeMemory -> MemoryImages.fetch(activity, sheetId) {
                activity.show(MemoryFragment.newInstance(sheetId, categoryId))
            }
        }
    }
}
