/*
 * Works out the tour's steps and this sheet's place among them once, at construction, and the
 * methods only read that list and index. A missing or non-tour category gives no steps, and a
 * sheet outside them gives index -1, so nothing navigates.
 */
package app.sheet

import app.data.SheetUtils
import com.mirivia.app720.app.AppActivity
import database.AddressSaver

/**
 * The steps of a tour around a sheet: the sheets of its category when that category is a tour,
 * in order. After the last step comes the end of the tour, which leads back to the first.
 */
class SheetNavigator(activity: AppActivity, dao: AddressSaver, private val sheetId: String, categoryId: String?) {
    class Nav(val id: String, val title: CharSequence, val isLastTourStep: Boolean)

    private val steps = categoryId?.let { dao.categories().findCategory(it) }?.takeIf { it.kind() == tourKind }
        ?.let { tour -> dao.sheetDao.query(tour, false, false, false).findAll().filter { it.isValid && SheetUtils.isReady(it) } }
        ?: emptyList()
    private val index = steps.indexOfFirst { it.id == sheetId }

    fun isNavigable(): Boolean = index >= 0 && steps.size > 1

    fun previousSheet(): Nav? = if (index > 0) steps[index - 1].let { Nav(it.id, it.name, false) } else null

    fun nextSheet(): Nav? = when {
        index < 0 -> null
        // At the last of three steps, index 2, the else branch returns step 0, flagged as the
        // tour's end.
        index < steps.lastIndex -> steps[index + 1].let { Nav(it.id, it.name, false) }
        else -> Nav(steps[0].id, steps[0].name, true)
    }

    companion object {
        const val tourKind = "tour"
    }
}
