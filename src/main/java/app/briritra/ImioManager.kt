/*
 * Loads the content behind an IMIO category and stores it locally before opening that category.
 * onCategoryImioClick fetches the category page through getImioJsonWithoutRedirect, which follows
 * redirect pages; that calls getImioJSON, which rewrites faceted search URLs, and createRequest,
 * which sends the HTTP GET. The page's "layout" field is then matched to a LayoutType, and its
 * category group decides the branch. Directory pages become child CategoryItem rows. Listing, view
 * and document pages become ImioSheet objects, built concurrently by createSheetImio, where each
 * item's full JSON is fetched again from its "@id". Results are written to Realm in a transaction,
 * then the Realm is refreshed, then CheckoutService opens the category.
 */
package app.briritra

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.coroutines.awaitStringResponseResult
import com.github.kittinunf.result.Result
import database.AddressSaver
import entity.AddressItem
import entity.CategoryItem
import entity.ContentType
import entity.EmailItem
import entity.ImioImage
import entity.ImioSheet
import entity.PhoneItem
import entity.WebsiteItem
import io.realm.kotlin.executeTransactionAwait
import logging.Logger
import model.Category
import model.CategoryKind
import parsing.JsonArrays
import services.CheckoutService
import utils.DimensionUtils
import util.JsonFields
import java.net.URI
import java.net.URL
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import org.json.JSONObject

object ImioManager {

    /**
     * Each layoutName is matched against the page's "layout" field in onCategoryImioClick, and
     * categoryName picks the handling branch there. document and detailcard both fall in the
     * document group. The redirect entry's layoutName is what getImioJsonWithoutRedirect follows.
     */
    enum class LayoutType(val layoutName: String, val categoryName: String) {
        document("document_view", Category.documentCategory()),
        detailcard("detailcard", Category.documentCategory()),
        listingCards("listingcards", Category.listingCategory()),
        listingView("listing_view", Category.viewCategory()),
        summary("summary_view", Category.viewCategory()),
        facetednavigation_view("facetednavigation_view", Category.viewCategory()),
        directory("directory", Category.directoryCategory()),
        redirect("link_redirect_view", Category.directoryCategory()),
        navigation("cpskin_navigation_view", Category.directoryCategory()),
        folderview("folderview", Category.viewCategory())
    }

    private val TAG = "ImioManager"
    private val IMIO_PREFIX = "imio_"

    private suspend fun createSheetImio(
        context: Context,
        json: JSONObject,
        position: Int,
        dateFormats: DateFormats,
        categoryId: String,
        themeKey: String,
        activityKey: String,
        organisationKey: String?
    ): ImioSheet? {
        try {
            val sheetUrl = json.optString("@id")
            if (sheetUrl.isEmpty())
                return null
            // The default verbose flag of false keeps these per-item fetches out of the
            // "urlCleaned" log.
            val jsonImioPair = getImioJsonWithoutRedirect(sheetUrl, themeKey, activityKey, organisationKey) ?: return null
            val jsonImio = jsonImioPair.second

            // Folders are kept only when they use the "galleryview" layout. Collections are always
            // dropped, and so are types that fromTypeName does not know.
            val asGalleryView = jsonImio.optString("layout") == "galleryview"
            val type = ContentType.fromTypeName(jsonImio.optString("@type"))
            if (type is ContentType) {
                if (!asGalleryView && type == ContentType.folder) {
                    return null
                }
                if (type == ContentType.collection) {
                    return null
                }
            } else {
                return null
            }

            // Content precedence: "text.data" when it is not blank, otherwise "content.data". When
            // "content" exists but its data is blank, the result is an empty string, and with
            // neither object present it is also empty.
            var content = jsonImio.optJSONObject("text")?.let {
                val textData = it.optString("data")
                if (!textData.isNullOrBlank()) {
                    textData
                } else {
                    null
                }
            } ?: jsonImio.optJSONObject("content")?.let {
                val contentData = it.optString("data")
                if (!contentData.isNullOrBlank()) {
                    contentData
                } else {
                    ""
                }
            } ?: ""

            // A subtitle is placed before the body as an h2 heading, so it shows above the text
            // and the schedule.
            JsonFields.optStringOrNull(jsonImio, "subtitle")?.let {
                content = "<h2>$it</h2>$content"
            }

            // "schedule" holds a JSON document stored as a string, so it is parsed a second time
            // here. Day names come from the default locale, and weekdays is indexed with the
            // Calendar constants.
            val scheduleStr = jsonImio.optString("schedule")
            if (scheduleStr.isNotEmpty()) {
                try {
                    val scheduleJson = JSONObject(scheduleStr)
                    val weekdays = DateFormatSymbols().weekdays // Sunday is 1, Monday is 2, etc.

                    // Days are listed starting on Monday whatever the locale's first day is, and
                    // days missing from the schedule are skipped.
                    val dayKeys = arrayOf(
                        "monday" to weekdays[Calendar.MONDAY],
                        "tuesday" to weekdays[Calendar.TUESDAY],
                        "wednesday" to weekdays[Calendar.WEDNESDAY],
                        "thursday" to weekdays[Calendar.THURSDAY],
                        "friday" to weekdays[Calendar.FRIDAY],
                        "saturday" to weekdays[Calendar.SATURDAY],
                        "sunday" to weekdays[Calendar.SUNDAY]
                    )

                    var html = ""
                    for ((key, dayName) in dayKeys) {
                        val dayJsonObject = scheduleJson.optJSONObject(key) ?: continue

                        val comment = dayJsonObject.optString("comment").trim()
                        val morningStart = dayJsonObject.optString("morningstart").trim()
                        val morningEnd = dayJsonObject.optString("morningend").trim()
                        val afternoonStart = dayJsonObject.optString("afternoonstart").trim()
                        val afternoonEnd = dayJsonObject.optString("afternoonend").trim()

                        // A day is listed only if it has a comment, a morning start or an
                        // afternoon start. Ends given without any start are ignored.
                        if (comment.isNotEmpty() || morningStart.isNotEmpty() || afternoonStart.isNotEmpty()) {
                            // Worked example: morningstart 09:00, morningend 12:00, afternoonstart
                            // 13:00, afternoonend 17:00, comment "sur RDV" gives "09:00-12:00,
                            // 13:00-17:00, sur RDV".
                            var timesString = ""
                            if (morningStart.isNotEmpty()) {
                                if (morningEnd.isNotEmpty()) {
                                    timesString += "$morningStart-$morningEnd"
                                } else if (afternoonEnd.isNotEmpty() && afternoonStart.isEmpty()) {
                                    // Without an afternoon start, the morning range ends at afternoonend
                                    // e.g. morningstart: 09:00, afternoonend: 13:00 -> 09:00-13:00
                                    timesString += "$morningStart-$afternoonEnd"
                                }
                            }
                            // The afternoon range appears only when both of its ends are present.
                            if (afternoonStart.isNotEmpty() && afternoonEnd.isNotEmpty()) {
                                if (timesString.isNotEmpty()) {
                                    timesString += ", "
                                }
                                timesString += "$afternoonStart-$afternoonEnd"
                            }
                            if (comment.isNotEmpty()) {
                                if (timesString.isNotEmpty()) {
                                    timesString += ", "
                                }
                                timesString += comment
                            }

                            // The timesString can still be empty, for example with only a morning
                            // start and no end, and such a day adds no list item.
                            if (timesString.isNotEmpty()) {
                                html += "<li>$dayName: $timesString</li>"
                            }
                        }
                    }

                    // The "Horaires" heading and its list are appended after the body only when at
                    // least one day produced a line.
                    if (html.isNotEmpty()) {
                        content += "<p><b>Horaires</b></p>"
                        content += "<ul>$html</ul>"
                    }
                } catch (e: Exception) {
                    // An unreadable schedule is left out of the content
                }
            }

            // When "created" is missing or parseDate returns null, the sheet is dated with the
            // current time.
            val date = JsonFields.optStringOrNull(jsonImio, "created")?.let { parseDate(it, dateFormats.createdDateFormat) } ?: Date()

            val title: String = jsonImio.optString("title")
            val imioUid: String = jsonImio.optString("UID")
            // The UID is required because it makes up the sheet's remote key.
            if (title.isEmpty() || imioUid.isEmpty()) {
                return null
            }

            val images = mutableListOf<ImioImage>()

            // Only children typed "Image" with a non-blank "@id" become images. Their thumb and
            // preview scales are reached by appending fixed "@@images" paths to that URL. The
            // index value comes from images.size, so kept images are numbered 0, 1, 2 and so on,
            // even when entries are skipped between them.
            jsonImio.optJSONArray("items")?.let { items ->
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index)
                    val itemType = item?.optString("@type") ?: continue
                    if (itemType != "Image") continue

                    val imageUrl = item.optString("@id")
                    // optString returns an empty string rather than null for a missing key, so
                    // takeUnless turns a blank description into a null narrator.
                    val description = item.optString("description")?.takeUnless { it.isBlank() }

                    if (imageUrl.isBlank()) continue

                    val previewUrl = "$imageUrl/@@images/image/preview"
                    val thumbUrl = "$imageUrl/@@images/image/thumb"

                    val imioImage = ImioImage(
                        isMainImage = true,
                        fileName = "",
                        sourceImagePath = thumbUrl,
                        largeImagePath = previewUrl,
                        originalImagePath = imageUrl,
                        index = images.size,
                        narrator = description
                    )

                    images.add(imioImage)
                }
            }

            // The single "image" field, or "logo" if it is absent, is used only when the gallery
            // gave no images. It needs a file name and at least one of the "collection" or
            // "banner" scale download URLs.
            if (images.isEmpty()) {
                val jsonObjectImage = jsonImio.optJSONObject("image") ?: jsonImio.optJSONObject("logo")
                jsonObjectImage?.let { image ->
                    image.optJSONObject("scales")?.let { scales ->
                        val fileName = image.optString("filename")
                        val sourceImagePath = scales.optJSONObject("collection")?.optString("download") ?: ""
                        val largeImagePath = scales.optJSONObject("banner")?.optString("download") ?: ""
                        val originalImagePath = image.optString("download") ?: ""

                        if (fileName.isNotEmpty()) {
                            if (sourceImagePath.isNotEmpty() || largeImagePath.isNotEmpty()) {
                                val imioImage = ImioImage(
                                    isMainImage = true,
                                    fileName = fileName,
                                    sourceImagePath = sourceImagePath,
                                    largeImagePath = largeImagePath,
                                    originalImagePath = originalImagePath,
                                    index = images.size,
                                    narrator = null
                                )
                                images.add(imioImage)
                            }
                        }
                    }
                }
            }

            // If item parsing fails, the error is logged and the sheet is still built, with no
            // items.
            val items = try {
                ImioItemsParser.parseItems(jsonImio)
            } catch (e: Exception) {
                Logger.tag(TAG).error(e)
                emptyList()
            }
            // These lists allow nulls, and those nulls are filtered out when the ImioSheet is
            // built.
            val websites: MutableList<WebsiteItem?> = arrayListOf()
            val emails: MutableList<EmailItem?> = arrayListOf()
            val phones: MutableList<PhoneItem?> = arrayListOf()
            val addresses: MutableList<AddressItem?> = arrayListOf()

            JsonFields.optUrlOrNull(jsonImio, "website")?.let {
                websites.add(WebsiteItem("", it, websites.size))
            }
            // Events and news items get a second website entry that points back to their own page,
            // labelled with the original_article string.
            if (type.typeName == ContentType.event.typeName || type.typeName == ContentType.newsItem.typeName) {
                JsonFields.optStringOrNull(jsonImio, "@id")?.let {
                    val original_article = context.getString(R.string.original_article)
                    websites.add(WebsiteItem(original_article, it, websites.size))
                }
            }
            JsonFields.optStringOrNull(jsonImio, "email")?.let {
                emails.add(EmailItem("", it, emails.size))
            }
            // Any "-" in the phone string splits it into several numbers. For example, "081 11 22
            // 33 - 0470 12 34 56" gives two trimmed entries.
            JsonFields.optStringOrNull(jsonImio, "phone")?.let {
                if (!it.isNullOrEmpty()) {
                    it.let { p ->
                        val separator = "-"
                        if (p.contains(separator)) {
                            val numbers = p.split(separator)
                            for (number in numbers) {
                                phones.add(PhoneItem("", number.trim(), phones.size))
                            }
                        } else {
                            // Check if there is an array in JSON for multiple phone numbers
                            val phoneArray = jsonImio.optJSONArray("phone")
                            if (phoneArray != null) {
                                for (i in 0 until phoneArray.length()) {
                                    val number = phoneArray.opt(i) as? String
                                    if (!number.isNullOrEmpty()) {
                                        phones.add(PhoneItem("", number.trim(), phones.size))
                                    }
                                }
                            } else {
                                phones.add(PhoneItem("", p.trim(), phones.size))
                            }
                        }
                    }
                }
            }
            // Mobile numbers follow the fixed-line numbers, and their indexes continue from the
            // current phones.size.
            JsonFields.optStringOrNull(jsonImio, "mobile_phone")?.let {
                val p = it
                val separator = "-"
                if (p.contains(separator)) {
                    val numbers = p.split(separator)
                    for (number in numbers) {
                        phones.add(PhoneItem("", number.trim(), phones.size))
                    }
                } else {
                    phones.add(PhoneItem("", p.trim(), phones.size))
                }
            }

            // An address item, and any coordinates, are created only when "address" or, failing
            // that, "street" is present.
            val address =
                JsonFields.optStringOrNull(jsonImio, "address") ?: JsonFields.optStringOrNull(
                    jsonImio,
                    "street"
                )

            var latitude: Double? = null
            var longitude: Double? = null

            address?.let {
                jsonImio.optString("coordinates")?.let { coords ->
                    if (coords.isNotBlank()) {
                        // Expects "POINT (lon lat)" with longitude first. For example, "POINT
                        // (4.87 50.46)" gives longitude 4.87 and latitude 50.46. The two numbers
                        // must be separated by exactly one space to yield two parts. Each number
                        // is parsed on its own, so a bad value leaves only that coordinate null.
                        if (coords.startsWith("POINT")) {
                            val cleaned =
                                coords.substringAfter("(", "").takeUnless { s -> s.isEmpty() }?.substringBefore(
                                    ")",
                                    ""
                                )
                            cleaned?.let { c ->
                                if (!c.isNullOrBlank()) {
                                    val parts = c.split(" ")
                                    if (parts.size == 2) {
                                        try {
                                            longitude = parts[0].trim().toDouble()
                                        } catch (e: Exception) {

                                        }
                                        try {
                                            latitude = parts[1].trim().toDouble()
                                        } catch (e: Exception) {

                                        }
                                    }
                                }
                            }
                        }
                    }

                }

                // The country is fixed to "be" and the plain text is empty. An exception here
                // drops the whole sheet, not just the address.
                try {
                    val plainText = ""
                    val streetWithNumber = address
                    val city = jsonImio.optString("city")
                    val country = "be"
                    val postalCode = jsonImio.optString("zip_code")

                    val addressItem = AddressItem(
                        plainText,
                        city,
                        country,
                        latitude,
                        longitude,
                        streetWithNumber,
                        "",
                        "",
                        postalCode,
                        addresses.size
                    )
                    addresses.add(addressItem)
                } catch (ex: Exception) {
                    Logger.tag(TAG).error(ex)
                    return null
                }
            }

            // Example remote key: category id "42" and UID "abc" give "imio_42abc". The index is
            // the entry's position in the listing, so it can have gaps once skipped entries are
            // removed.
            return ImioSheet(
                iosRemoteKey = IMIO_PREFIX + categoryId + imioUid,
                title = title,
                index = position,
                asGalleryView = asGalleryView,
                content = content,
                date = date,
                images = images,
                items = items,
                websites = websites.filterNotNull(),
                emails = emails.filterNotNull(),
                phones = phones.filterNotNull(),
                addresses = addresses.filterNotNull(),
                type = type
            )
        } catch (e: Exception) {
            Logger.tag(TAG).error(e)
        }

        return null
    }

    /**
     * Returns the URL actually requested together with the parsed object. A failed request gives
     * null without a log, and a body that is not JSON is logged with the URL and also gives null.
     */
    private suspend fun getImioJSON(
        url: String, themeKey: String, activityKey: String, organisationKey: String?,
        verbose: Boolean
    ):
            Pair<String, JSONObject>? {
        // Only a URL with exactly one "#" whose fragment contains "=faceted-preview-contacts" is
        // treated as a faceted search.
        val isSearchUrl = url.split("#").let {
            if (it.size == 2) {
                val filtersStr = it[1]
                filtersStr.contains("=faceted-preview-contacts")
            } else null
        } ?: false

        val finalUrl = if (isSearchUrl) {
            val uri = URI(url)
            var urlBase = "${uri.scheme}://${uri.host}"
            urlBase = "$urlBase/@search"

            var startedParams = false
            urlBase = "$urlBase?"

            var parameters = url.split("#")
            var filtersStr = parameters[1]

            filtersStr =
                filtersStr.replace("$themeKey=", "taxonomy_thematiques=")
            filtersStr =
                filtersStr.replace("$activityKey=", "taxonomy_types_activites=")
            var updatedFilters = filtersStr
            // The organisation filter has no default key, so it is renamed, and therefore kept,
            // only when the preference supplies one.
            if (organisationKey != null) {
                updatedFilters =
                    updatedFilters.replace("$organisationKey=", "taxonomy_types_organisations=")
            }

            updatedFilters.split("&").let { params ->
                for (param in params) {
                    val include =
                        param.startsWith("taxonomy_thematiques=") ||
                                param.startsWith("taxonomy_types_activites=") ||
                                param.startsWith("taxonomy_types_organisations=")
                    if (include) {
                        startedParams = true
                        urlBase += "$param&"
                    }
                }
            }

            // Removes the trailing "&". When no filter matched, the URL keeps a bare trailing "?".
            if (startedParams) {
                urlBase = urlBase.dropLast(1)
            }
            urlBase
        } else {
            url
        }

        if (verbose)
            Logger.tag("urlCleaned").log(finalUrl)


        // Only the Result is kept; the request and response objects are discarded.
        val (_, _, result) = createRequest(finalUrl).awaitStringResponseResult(
            charset = Charsets.UTF_8
        )

        when (result) {
            is Result.Success -> {
                val json = result.value
                try {
                    val jsonObject = JSONObject(json)
                    // The final URL is returned so that onCategoryImioClick can recognise a
                    // rewritten "/@search" request.
                    return Pair(finalUrl, jsonObject)
                } catch (e: Exception) {
                    Logger.tag(TAG).error("${e.localizedMessage ?: "Une erreur s'est produite"} ($finalUrl)")
                }
            }
            is Result.Failure -> {
            }
        }

        return null
    }

    /**
     * Follows "link_redirect_view" pages through their "remoteUrl" until a page with another
     * layout is reached. The returned URL is the one behind the final page. Hops after the first
     * are never logged. A redirect without a target, or back to a page already passed, gives null.
     */
    private suspend fun getImioJsonWithoutRedirect(
        url: String, themeKey: String, activityKey: String, organisationKey: String?,
        verbose: Boolean = false, passed: Set<String> = emptySet()
    ): Pair<String, JSONObject>? {
        val pair = getImioJSON(url, themeKey, activityKey, organisationKey, verbose) ?: return null
        if (pair.second.optString("layout") == LayoutType.redirect.layoutName) {
            val remoteUrl: String = pair.second.optString("remoteUrl")
            // Example: if A redirects to B and B back to A, the call for B has passed = {A}, so A
            // is found and the result is null.
            if (remoteUrl.isEmpty() || remoteUrl in passed + url) return null
            return getImioJsonWithoutRedirect(
                remoteUrl,
                themeKey,
                activityKey,
                organisationKey,
                passed = passed + url
            )
        }
        return pair
    }

    /**
     * Rebuilds the URL from protocol, host, port, path and query only, so any user info and
     * fragment are dropped. "b_size=9999" asks for the whole listing in one response, and "Accept"
     * asks for JSON instead of HTML.
     */
    private fun createRequest(rawUrl: String): Request {
        val url = URL(rawUrl)
        var cleanedUrl = "${url.protocol}://${url.host}${if (url.port != -1) ":${url.port}" else ""}${url.path}"
        cleanedUrl += url.query?.let { "?$it" } ?: ""
        return Fuel.get(
            cleanedUrl, listOf(
                "b_size" to "9999"
            )
        )
            .timeout(15000)
            .timeoutRead(15000)
            .header(Pair("Accept", "application/json"))
    }

    /**
     * A string without "+" gets "+00:00" appended, so a timestamp without an offset is read as
     * UTC. Parse errors are logged and give null.
     */
    fun parseDate(date: String, simpleDateFormat: SimpleDateFormat): Date? {
        val dateStr = if (!date.contains("+")) {
            "$date+00:00"
        } else {
            date
        }

        return try {
            simpleDateFormat.parse(dateStr)
        } catch (e: Exception) {
            Logger.tag(TAG).error("ParseException : ${e.message}")
            null
        }
    }

    /**
     * A single instance is shared by every createSheetImio call for one listing.
     */
    private class DateFormats(val createdDateFormat: SimpleDateFormat, private val simpleDateFormatHour: SimpleDateFormat)

    /**
     * Offline use stops at a dialog. Otherwise a blocking progress dialog is shown while the page
     * is fetched, classified and saved.
     */
    fun onCategoryImioClick(activity: AppActivity, category: Category) {
        val categoryId = category.id

        if (!DimensionUtils.isOnline(activity)) {
            MaterialDialog.Builder(activity)
                .title(R.string.no_wifi_no_mobile_title)
                .content(R.string.no_wifi_no_mobile_content)
                .positiveText(android.R.string.ok)
                .cancelable(false)
                .show()
            return
        }

        val preference = activity.appPreferences
        val establishmentId = preference.id

        /**
         * The taxonomy keys fall back to "c5" and "c7" when the preferences do not set them; these
         * keys are rewritten in search URLs by getImioJSON.
         */
        val themeKey = preference.themeTaxonomyKey ?: "c5"
        val activityKey = preference.activityTypeTaxonomyKey ?: "c7"
        val organisationKey = preference.organisationTypeTaxonomyKey

        /**
         * Runs on the main dispatcher, so the dialogs and the Realm calls made here stay on the
         * main thread.
         */
        CoroutineScope(Dispatchers.Main).launch {

            val layoutToLoad: LayoutType

            val materialDialog = MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.loading_of_x, category.title))
                .content(R.string.pleas_wait)
                .progress(true, 100)
                .cancelable(false)
                .show()

            val categoryUrl = category.imioUrl

            // Passing verbose true logs the cleaned URL for the category page itself.
            val jsonPair = getImioJsonWithoutRedirect(
                categoryUrl,
                themeKey,
                activityKey,
                organisationKey,
                true
            )

            if (jsonPair == null) {
                MaterialDialog.Builder(activity)
                    .content("Impossible de récupérer les informations IMIO pour le moment.")
                    .positiveText(android.R.string.ok)
                    .show()
                materialDialog.dismiss()
                return@launch
            }

            val url: String = jsonPair.first
            val json = jsonPair.second

            // A search response carries no layout from the enum, so a final URL containing
            // "/@search" is treated as a listing view. Any other unknown layout is logged and
            // reported as unsupported.
            var layout = LayoutType.values().find { it.layoutName == json.optString("layout") }

            if (layout == null) {
                layout = if (url.contains("/@search")) {
                    LayoutType.listingView
                } else {
                    null
                }

                if (layout == null) {
                    Logger.tag(TAG).info("layout not supported: ${json.optString("layout")}")

                    MaterialDialog.Builder(activity)
                        .content("Ce type de contenu n'est pas encore supporté.")
                        .positiveText(android.R.string.ok)
                        .show()
                    materialDialog.dismiss()
                    return@launch
                }
            }
            // For the URL-saving kind, the category's URL is saved before any content check, so it
            // is kept even when the category later turns out to be empty.
            if (category.kind() == CategoryKind.urlSaveKind()) {
                activity.dao.realm.executeTransactionAwait {
                    AddressSaver(it).categories().saveUrl(categoryId)
                }
            }

            layoutToLoad = layout

            // Directory pages store their children as subcategories rather than sheets. Each
            // child's key is the prefix, the category id and the child's "@id".
            if (layoutToLoad.categoryName == Category.directoryCategory()) {
                val itemsKey = "items"
                val items = JsonArrays.objects(json.optJSONArray(itemsKey), false)
                val mCategoryItems = ArrayList<CategoryItem>()

                items?.let {
                    var index = 0
                    for (itemJson in it) {
                        val itemType = itemJson.optString("@type")
                        val type = ContentType.fromTypeName(itemType)

                        // Only children whose content type belongs to the directory group are
                        // kept, along with their title and "@id".
                        if (type == null || type.categoryName != Category.directoryCategory()) {
                            continue
                        }
                        val itemCategoryTitle = itemJson.optString("title")
                        val itemCategoryId = itemJson.optString("@id")

                        if (itemCategoryTitle.isNotEmpty()) {
                            if (itemCategoryId.isNotEmpty()) {
                                val iosRemoteKey =
                                    IMIO_PREFIX + category.id + itemCategoryId
                                mCategoryItems.add(CategoryItem(iosRemoteKey, itemCategoryTitle, itemCategoryId, index))
                                // The index counts only kept children, so saved subcategories are
                                // numbered without gaps.
                                index++
                            }
                        }
                    }
                }

                // With no usable children, nothing is saved and the category is not opened.
                if (mCategoryItems.isEmpty()) {

                    MaterialDialog.Builder(activity)
                        .content("Aucun contenu dans cette catégorie")
                        .positiveText(android.R.string.ok)
                        .show()
                    materialDialog.dismiss()

                    return@launch
                }

                // The save commits in a transaction, and refresh follows so the main-thread Realm
                // sees the new rows before the category opens.
                activity.dao.realm.executeTransactionAwait {
                    AddressSaver(it).categories().saveCategories(
                        establishmentId,
                        mCategoryItems,
                        categoryId
                    )
                }
                activity.dao.realm.refresh()

                CheckoutService.openCategory(activity, category)
                materialDialog.dismiss()
            } else if (layoutToLoad.categoryName == Category.listingCategory() || layoutToLoad.categoryName == Category.viewCategory() || layoutToLoad.categoryName == Category.documentCategory()) {
                // A document page is itself the only sheet. Other groups use each entry of "items"
                // and fall back to an empty list when it is absent.
                val isDocument = layoutToLoad.categoryName == Category.documentCategory()

                val itemsKey = "items"
                val items =
                    if (isDocument) listOf(json) else JsonArrays.objects(
                        json.optJSONArray(itemsKey),
                        false
                    ) ?: mutableListOf<JSONObject>()

                val dateFormats = DateFormats(
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
                    SimpleDateFormat("HH:mm", Locale.getDefault())
                )

                // The async blocks inherit Dispatchers.Main, so the createSheetImio calls share
                // the main thread and interleave only while their network requests are suspended.
                val deferreds = items.mapIndexed { index, item ->
                    async {
                        createSheetImio(
                            activity,
                            item,
                            index,
                            dateFormats,
                            category.id,
                            themeKey,
                            activityKey,
                            organisationKey
                        )
                    }
                }

                // awaitAll keeps listing order. Null results are dropped afterwards, but each
                // sheet keeps the index it was given from its listing position.
                val mSheets = awaitAll(*deferreds.toTypedArray())
                val filteredMSheets = mSheets.filterNotNull()

                Logger.tag(TAG).log("total: ${mSheets.size}, non-nullable: ${filteredMSheets.size}")

                // A closed Realm means the activity's data layer is gone, so nothing is saved and
                // no dialog is shown.
                if (activity.dao.realm.isClosed) {
                    return@launch
                }

                if (filteredMSheets.isEmpty()) {

                    MaterialDialog.Builder(activity)
                        .content("Aucun contenu dans cette catégorie")
                        .positiveText(android.R.string.ok)
                        .show()

                    materialDialog.dismiss()

                    return@launch
                }
                // Sheets are saved under the layout's category group, which records how the
                // category is to be shown.
                activity.dao.realm.executeTransactionAwait {
                    AddressSaver(it).imioSheetDao().saveImioContent(
                        establishmentId,
                        filteredMSheets,
                        categoryId,
                        layoutToLoad.categoryName
                    )
                }
                activity.dao.realm.refresh()

                CheckoutService.openCategory(activity, category)
                materialDialog.dismiss()
            } else {
                // Layout groups other than directory, listing, view and document get the
                // unsupported-content message.
                MaterialDialog.Builder(activity)
                    .content("Ce type de contenu n'est pas encore supporté.")
                    .positiveText(android.R.string.ok)
                    .show()

                materialDialog.dismiss()

                return@launch
            }
        }
    }

}
