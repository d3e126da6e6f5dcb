/*
 * Replaces the stored sheets of one category with those just read from its IMIO page. Every sheet
 * the category query matches is deleted first. Each page sheet is then written anew, with this
 * category as its only category, so nothing carries over from an earlier save.
 */
package database

import com.mirivia.db.entities.SheetPhoto
import entity.AddressItem
import entity.EmailItem
import entity.ImioSheet
import entity.PhoneItem
import entity.WebsiteItem
import io.realm.Realm
import io.realm.RealmList
import models.Product2

/** Stores the sheets read from a category's IMIO page. */
class ImioSheetDao(private val realm: Realm) {

    /**
     * Inside a write transaction: the category's sheets become the page's, in its order. A sheet
     * shows the page's images, its phones, e-mails, websites (and the links among its items) and
     * addresses; a gallery folder becomes a gallery sheet.
     */
    fun saveImioContent(appId: Long, sheets: List<ImioSheet>, categoryId: String, categoryName: String) {
        // Deletion comes before any write, so a sheet the page no longer lists disappears.
        realm.where(Product2::class.java).equalTo("categoryIds", categoryId).findAll().deleteAllFromRealm()
        // Sorted by index, so the writes follow the page's order.
        for (sheet in sheets.sortedBy { it.index }) {
            // Links are the sheet's websites followed by its website items; duplicates are kept.
            val links = sheet.websites + sheet.items.filterIsInstance<WebsiteItem>()
            realm.copyToRealmOrUpdate(Product2().apply {
                id = sheet.iosRemoteKey
                type = if (sheet.asGalleryView) "gallery" else "standard"
                name = sheet.title
                description = sheet.content
                // The sheet is filed under this category alone, which replaces any earlier
                // categories of the same sheet id.
                categoryIds = RealmList(categoryId)
                images = RealmList<SheetPhoto>().apply {
                    // Each photo id is the sheet key plus the image index, for example "abc_0" and
                    // "abc_1". Index 0 marks the main photo, and an empty large path falls back to
                    // the original path.
                    sheet.images.forEach { add(SheetPhoto("${sheet.iosRemoteKey}_${it.index}", it.index == 0, it.narrator, it.largeImagePath.ifEmpty { it.originalImagePath }, sheet.iosRemoteKey)) }
                }
                addresses = RealmList<AddressItem>().apply { addAll(sheet.addresses) }
                phones = RealmList<PhoneItem>().apply { addAll(sheet.phones) }
                emails = RealmList<EmailItem>().apply { addAll(sheet.emails) }
                this.links = RealmList<WebsiteItem>().apply { addAll(links) }
            })
        }
    }
}
