/*
 * Immutable data classes, so equality and copies come from their fields. ImioSheet.items is a
 * List<Any>, and its users pick the kinds they need by type, as ImioSheetDao does for WebsiteItem.
 * ContentType ties each type name to a category group.
 */
package entity

import model.Category
import java.util.Date

/**
 * The plain holders that ImioManager builds from IMIO pages before the DAOs store them: a page's
 * contact items, its images, the sheet itself, and a directory's sub-categories. Each index is the
 * item's position in its list.
 */
data class CategoryItem(val remoteKey: String, val title: String, val url: String, val index: Int)

data class ImioImage(
    val isMainImage: Boolean,
    val fileName: String,
    val sourceImagePath: String,
    val largeImagePath: String,
    val originalImagePath: String,
    val index: Int,
    val narrator: String?
)

data class ImioSheet(
    val iosRemoteKey: String,
    val title: String,
    val index: Int,
    val asGalleryView: Boolean,
    val content: String,
    val date: Date,
    val images: List<ImioImage>,
    val items: List<Any>,
    val websites: List<WebsiteItem>,
    val emails: List<EmailItem>,
    val phones: List<PhoneItem>,
    val addresses: List<AddressItem>,
    val type: ContentType
)

/** The IMIO (Plone) content types the app reads, by their "@type", with the category group they belong to. */
enum class ContentType(val typeName: String, val categoryName: String) {
    /**
     * Each constant's group comes from Category's functions, evaluated when the enum is first
     * used.
     */
    folder("Folder", Category.directoryCategory()),
    collection("Collection", Category.directoryCategory()),
    link("Link", Category.directoryCategory()),
    event("Event", Category.viewCategory()),
    newsItem("News Item", Category.viewCategory()),
    document("Document", Category.documentCategory()),
    organization("organization", Category.viewCategory());

    companion object {
        /**
         * An exact, case-sensitive match on typeName: "News Item" gives newsItem, but "news item"
         * or any unknown type gives null.
         */
        fun fromTypeName(s: String): ContentType? = values().firstOrNull { it.typeName == s }
    }
}
