/*
 * Gathers the app's Realm reads and writes behind one object built on a single Realm. The inner
 * DAOs use the enclosing realm directly, and the others receive it through their constructors. The
 * fields hold DAOs made once, while the functions build a fresh, stateless DAO on each call. Reads
 * return a RealmQuery, so callers choose findFirst, findAll or findAllAsync. The write helpers
 * change managed objects in place, so they need a write transaction that the caller has already
 * opened.
 */
package database

import entity.CategoryItem
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import model.AddressRecord
import model.Category
import model.CategoryKind
import model.FavoriteEntity
import model.Message
import models.Product2
import java.util.Date

/**
 * The app's data access, one DAO per kind of record, all over the given Realm.
 */
class AddressSaver(val realm: Realm) {
    val addressDao = AddressDao()
    val sheetDao = SheetDao()
    val favoriteDao = FavoriteDao()
    val adDao = AdDao(realm)
    /**
     * Session keeps no state of its own; every read runs the user query again through addressDao.
     */
    val session = Session()
    val orderDao = OrderDao(realm)
    val geotificationDao = GeotificationDao(realm)

    fun categories() = CategoryDao()
    fun messages() = MessageDao()
    fun unread() = UnreadMessages()
    fun getCartItemDao() = CartItemDao(realm)
    fun imioSheetDao() = ImioSheetDao(realm)
    fun progress() = ProgressDao(realm)

    inner class AddressDao {
        fun query(): RealmQuery<AddressRecord> = realm.where(AddressRecord::class.java)
        fun whereAppId(appId: Long): RealmQuery<AddressRecord> = query().equalTo("appId", appId)

        /** Inside a transaction, as the next two. */
        fun updateEmail(id: Long?, email: String) {
            // A null id, or an id with no row, makes findFirst return null, so nothing is written.
            // The e-mail is set on the managed object, which is why a transaction is needed.
            query().equalTo("id", id).findFirst()?.email = email
        }

        fun updateAddress(id: Long?, street: String, street2: String, postalCode: String, locality: String, country: String, phoneNumber: String) {
            // All six fields are overwritten together, empty strings included; an unknown id
            // changes nothing.
            query().equalTo("id", id).findFirst()?.also {
                it.street = street
                it.street2 = street2
                it.postalCode = postalCode
                it.locality = locality
                it.country = country
                it.phoneNumber = phoneNumber
            }
        }
    }

    /** The logged-in user: the user row that logging in stores, none when logged out. */
    inner class Session {
        /**
         * Takes the first AddressRecord, with no filter by app. LoginFragment deletes every row
         * before it stores one, so there is at most one.
         */
        val user: AddressRecord? get() = addressDao.query().findFirst()

        fun isLoggedIn(): Boolean = user != null
    }

    inner class CategoryDao {
        fun findCategory(id: String): Category? = byId(id).findFirst()

        /**
         * Sorted by position, which saveCategories sets from each item's index, so children come
         * back in the page's order.
         */
        fun byParent(parentId: String): RealmQuery<Category> =
            realm.where(Category::class.java).equalTo("parentId", parentId).sort("position")

        fun byId(id: String): RealmQuery<Category> = realm.where(Category::class.java).equalTo("id", id)

        /** The root categories: the first is the inside side, the second the outside side. */
        fun insideOutside(): RealmQuery<Category> = byParent("")

        /**
         * Asynchronous: the results are not loaded at first and fill in later on the realm's
         * looper thread, so callers must react to changes rather than read the results at once.
         */
        fun children(c: Category): RealmResults<Category> = byParent(c.id).findAllAsync()

        /** The writes below go inside a transaction. Remembers the code that opened the category. */
        fun saveCode(categoryId: String, code: String) {
            // An unknown category id writes nothing.
            findCategory(categoryId)?.code = code
        }

        /** Remembers the code the user changed to. */
        fun saveEnteredCode(categoryId: String, code: String) = saveCode(categoryId, code)

        fun saveUrl(categoryId: String) {
            // Copies the category's current imioUrl into savedUrl on the same object; an unknown
            // id leaves everything unchanged.
            findCategory(categoryId)?.let { it.savedUrl = it.imioUrl }
        }

        /**
         * Stores a directory page's sub-categories under the category, in the page's order; those the
         * page no longer lists are removed. One already stored keeps its code and saved address.
         */
        fun saveCategories(appId: Long, items: List<CategoryItem>, parentCategoryId: String) {
            // Only children of the url-save kind are pruned, so children of other kinds under the
            // same parent stay even when the page omits them. Example: stored A and B of url kind
            // and C of another kind, with a page listing only B, gives A deleted and B and C kept.
            byParent(parentCategoryId).findAll()
                .filter { it.kind() == CategoryKind.urlSaveKind() && items.none { item -> item.remoteKey == it.id } }
                .forEach { it.deleteFromRealm() }
            for (item in items) {
                // A known id keeps its row, so code and savedUrl, which are not set below,
                // survive. A new id is created with only its id and then filled in as a managed
                // object.
                val category = findCategory(item.remoteKey) ?: realm.copyToRealmOrUpdate(Category().apply { id = item.remoteKey })
                category.title = item.title
                category.imioUrl = item.url
                category.parentId = parentCategoryId
                // The item's index becomes the position that byParent sorts on.
                category.position = item.index
                // Every saved item is marked url-save kind, so a later save of the same parent can
                // prune it.
                category.kind = CategoryKind.urlSaveKind()
            }
        }
    }

    inner class SheetDao {
        fun findById(id: String): Product2? = whereSheetId(id).findFirst()

        fun whereSheetId(id: String): RealmQuery<Product2> = realm.where(Product2::class.java).equalTo("id", id)

        /** The sheets of a category, by name. */
        fun query(category: Category, isAgendaFutur: Boolean, b1: Boolean, b2: Boolean): RealmQuery<Product2> =
            realm.where(Product2::class.java).equalTo("categoryIds", category.id).sort("name")

        /**
         * Only sheets flagged highlighted, in no particular order.
         */
        fun highlighted(): RealmQuery<Product2> = realm.where(Product2::class.java).equalTo("highlighted", true)

        /** The most recently published sheets, as SheetUtils.isReady shows them: named and published by now. */
        fun recent(count: Int): RealmQuery<Product2> =
            realm.where(Product2::class.java).lessThanOrEqualTo("publicationDate", Date()).notEqualTo("name", "").sort("publicationDate", Sort.DESCENDING).limit(count.toLong())
    }

    inner class FavoriteDao {
        fun forUser(userId: Long): RealmQuery<FavoriteEntity> = realm.where(FavoriteEntity::class.java).equalTo("userId", userId)
        fun whereAppId(appId: Long): RealmQuery<FavoriteEntity> = realm.where(FavoriteEntity::class.java).equalTo("appId", appId)
    }

    inner class MessageDao {
        fun all(): RealmQuery<Message> = realm.where(Message::class.java)
    }

    inner class UnreadMessages {
        /** Call inside a transaction. */
        fun markAsRead() {
            // Loads every unread message and sets each one read in place; with none, nothing is
            // written.
            realm.where(Message::class.java).equalTo("isRead", false).findAll().forEach { it.isRead = true }
        }
    }
}
