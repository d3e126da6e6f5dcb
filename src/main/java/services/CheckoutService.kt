package services

import androidx.fragment.app.Fragment
import app.res.ViewIds
import app.sheet.PhotoPagerFragment
import app.sheet.SheetFragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import fragments.CategoryFragment
import fragments.FragmentTags
import model.Category
import models.Product2

/**
 * Opens the app's screens.
 */
object CheckoutService {
    /** The ways a tour's sheet comes in: the next from the right, the previous from the left. */
    enum class Transition { FROM_LEFT_TO_RIGHT, FROM_RIGHT_TO_LEFT }

    fun openCategory(activity: AppActivity, categoryId: String, codeChecked: Boolean = false) {
        val category = activity.dao.categories().findCategory(categoryId) ?: return
        openCategory(activity, category)
    }

    fun openCategory(activity: AppActivity, category: Category) {
        activity.show(CategoryFragment.newInstance(category.id))
    }

    /** A sheet, on one of its occurrences when occurrenceId is given. */
    fun openSheet(activity: AppActivity, sheetId: String, categoryId: String?, occurrenceId: String? = null) {
        val sheet = activity.dao.sheetDao.findById(sheetId) ?: return
        showSheet(activity, SheetFragment.newInstance(sheet, categoryId, null, occurrenceId, true), null)
    }

    /** A step of a tour; with replace, it takes the place of the current step in the back stack. */
    fun openTourSheet(
        activity: AppActivity,
        sheetId: String,
        categoryId: String?,
        transition: Transition = Transition.FROM_LEFT_TO_RIGHT,
        replace: Boolean
    ) {
        val sheet = activity.dao.sheetDao.findById(sheetId) ?: return
        if (replace) activity.supportFragmentManager.popBackStack()
        showSheet(activity, SheetFragment.newInstance(sheet, categoryId, null, null, true), transition)
    }

    /** The sheet's photos full screen, from the one at position. */
    fun openPhoto(activity: AppActivity, sheetId: String, position: Int) {
        activity.show(PhotoPagerFragment.newInstance(sheetId, position))
    }

    fun openGame(activity: AppActivity, sheet: Product2, categoryId: String?) {
        TODO("issue 9")
    }

    private fun showSheet(activity: AppActivity, fragment: Fragment, transition: Transition?) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        when (transition) {
            Transition.FROM_LEFT_TO_RIGHT -> transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            Transition.FROM_RIGHT_TO_LEFT -> transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            null -> {}
        }
        transaction.replace(ViewIds.fragment_container, fragment, FragmentTags.sheet()).addToBackStack(null).commit()
    }
}
