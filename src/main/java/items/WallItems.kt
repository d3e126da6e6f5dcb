package items

import model.Category
import models.Product2

/** The wall's sections: the inside/outside switch, the favourites and the recent sheets. */
data class CategoryPair(val inside: Category, val outside: Category)

data class FavoritesData(val items: ArrayList<Any?>)

data class SheetsData(val sheets: List<Product2>)
