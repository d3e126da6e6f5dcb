package helpers

import model.Category

object CategoryFilter {
    fun isDisplayable(c: Category): Boolean = c.isActive
}
