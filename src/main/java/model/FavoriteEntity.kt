package model

import io.realm.RealmObject
import models.Product2

/**
 * A user's favourite: a sheet (with one of its occurrences, or none) or a category.
 */
open class FavoriteEntity : RealmObject() {
    var type: String = productType
    var product: Product2? = null
    var category: Category? = null
    var occurrenceId: String? = null
    var appId: Long = 0
    var userId: Long = 0

    companion object {
        const val productType = "product"
        const val categoryType = "category"
    }
}
