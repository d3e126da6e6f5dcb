package database

import com.mirivia.db.entities.SheetPhoto
import entity.ImioSheet
import entity.WebsiteItem
import io.realm.Realm
import io.realm.RealmList
import models.Product2
import models.SheetContact

/** Stores the sheets read from a category's IMIO page. */
class ImioSheetDao(private val realm: Realm) {

    /**
     * Inside a write transaction: the category's sheets become the page's, in its order. A sheet
     * shows the page's images, its phones, e-mails, websites (and the links among its items) and
     * addresses; a gallery folder becomes a gallery sheet.
     */
    fun saveImioContent(appId: Long, sheets: List<ImioSheet>, categoryId: String, categoryName: String) {
        realm.where(Product2::class.java).equalTo("categoryIds", categoryId).findAll().deleteAllFromRealm()
        for (sheet in sheets.sortedBy { it.index }) {
            val links = sheet.websites + sheet.items.filterIsInstance<WebsiteItem>()
            val contacts = sheet.phones.map { contact(SheetContact.phone, it.label, it.number) } +
                sheet.emails.map { contact(SheetContact.email, it.label, it.email) } +
                links.map { contact(SheetContact.website, it.label, it.url) } +
                sheet.addresses.map { a ->
                    contact(SheetContact.address, "", a.plainText).apply {
                        city = a.city; country = a.country; latitude = a.latitude; longitude = a.longitude
                        street = a.street; street2 = a.street2; box = a.box; postalCode = a.postalCode
                    }
                }
            realm.copyToRealmOrUpdate(Product2().apply {
                id = sheet.iosRemoteKey
                type = if (sheet.asGalleryView) "gallery" else "standard"
                name = sheet.title
                description = sheet.content
                categoryIds = RealmList(categoryId)
                images = RealmList<SheetPhoto>().apply {
                    sheet.images.forEach { add(SheetPhoto("${sheet.iosRemoteKey}_${it.index}", it.index == 0, it.narrator, it.largeImagePath.ifEmpty { it.originalImagePath }, sheet.iosRemoteKey)) }
                }
                this.contacts = RealmList<SheetContact>().apply {
                    contacts.groupBy { it.kind }.values.forEach { group -> group.forEachIndexed { i, c -> c.index = i; add(c) } }
                }
            })
        }
    }

    private fun contact(kind: String, label: String, value: String) = SheetContact().also {
        it.kind = kind
        it.label = label
        it.value = value
    }
}
