/*
 * A RecyclerView adapter that renders a mixed list of sheet items in three view kinds: a
 * translatable description, a vertical group of rows for dated occurrences and sheet lists, and a
 * text row for everything else. Each item's class picks both its view type and how it is bound,
 * and taps open links, documents, occurrences and sheets through the app's helpers. setSheet and
 * setFavoriteVisible do not trigger a refresh, so they take effect only on the next bind. A holder
 * can own a MediaPlayer for an audio document, and that player is released whenever the holder is
 * rebound.
 */
package app.sheet

import android.content.Intent
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.helpers.MessageTranslationBinder
import app.helpers.PhoneCallHelper
import app.items.SheetDescription
import app.pdf.PdfOpener
import app.util.LatLng
import app.util.SheetLocaleHelper
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import databinding.TranslationBinding
import entity.AddressItem
import entity.EmailItem
import entity.PhoneItem
import entity.WebsiteItem
import htmlimage.HtmlImageGetter
import models.Occurrence
import models.Product2
import models.SheetDocument
import models.TechnicalSheetItem
import services.CheckoutService
import translation.MainAppViewModel
import utils.DimensionUtils
import java.text.DateFormat
import java.util.Date

/**
 * The list below a sheet's header: description, dates, technical sheet, addresses, contact,
 * links and files, suggestions and the same category's sheets, as SheetFragment lists them.
 */
class SheetAdapter(
    private val activity: AppActivity,
    private val fragment: SheetFragment,
    private val accentColor: Int,
    private val sheetId: String,
    private val techSheetClientId: String?,
    private val categoryId: String?,
    private val vm: MainAppViewModel
) : RecyclerView.Adapter<SheetAdapter.ViewHolder>() {
    /**
     * The class of each entry picks its view type and its binding.
     */
    private var items: List<Any> = emptyList()
    private var hasFabs = false
    private var favoriteVisible = false
    /**
     * Read when a technical sheet or document is tapped. Until setSheet is called, a technical
     * sheet tap does nothing and documents are treated as not shareable.
     */
    private var sheet: Product2? = null
    /**
     * 12 dp in pixels: rows use the full value at the sides and half of it above and below.
     */
    private val padding = DimensionUtils.dpToPx(activity, 12f)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Created on the first tap of an audio document and released at the next bind.
        internal var mediaPlayer: MediaPlayer? = null
        /** The description's text and its translation control. */
        internal var translation: TranslationBinding? = null

        /** The player of the audio file this item plays, if any. */
        fun player(): MediaPlayer? = mediaPlayer
    }

    /** The occurrences that start (and end) on the same days. */
    class OccurrenceGroup(val entry: Map.Entry<Pair<Date?, Date?>, MutableList<Occurrence>>)

    /** The sheet's places; singleNoValue when its one address has no text, so the map item shows the place. */
    class MapItem(val coords: List<LatLng>, val singleNoValue: Boolean, val onClick: () -> Unit)

    /** Whether the occurrences show which of them are favourites. */
    fun setFavoriteVisible(visible: Boolean) {
        /**
         * Takes effect only at the next bind, because no refresh is triggered here.
         */
        favoriteVisible = visible
    }

    fun setSheet(sheet: Product2) {
        this.sheet = sheet
    }

    /** hasFabs leaves room under the last item for the action buttons. */
    fun setItems(items: List<Any>, hasFabs: Boolean) {
        // Kept by reference, not copied.
        this.items = items
        this.hasFabs = hasFabs
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * Occurrence groups and sheet lists share the vertical LinearLayout type because both rebuild
     * their children on bind.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is OccurrenceGroup, is SheetFragment.SheetListItem -> groupType
        is SheetDescription -> descriptionType
        else -> textType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == descriptionType) {
            // Padded like the text rows.
            val layout = LinearLayout(activity).apply { setPadding(padding, padding / 2, padding, padding / 2) }
            layout.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Inflated straight into the layout. The holder keeps the binding so the description
            // can be filled at bind time.
            val binding = TranslationBinding.inflate(LayoutInflater.from(activity), layout, true)
            MessageTranslationBinder.applyAccentColor(binding, accentColor)
            return ViewHolder(layout).apply { translation = binding }
        }
        val view = if (viewType == groupType) LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL } else text()
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return ViewHolder(view)
    }

    private fun text() = TextView(activity).apply { setPadding(padding, padding / 2, padding, padding / 2) }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A player left from the previous item is released first, so audio stops when its row is
        // reused.
        holder.mediaPlayer?.release()
        holder.mediaPlayer = null
        val view = holder.itemView
        // Reset before binding because text rows serve many item classes, and only some of them
        // set a listener, bold style, colour or movement method.
        view.setOnClickListener(null)
        (view as? TextView)?.apply {
            setTypeface(null, Typeface.NORMAL)
            setTextColor(activity.getColor(android.R.color.black))
            movementMethod = null
            textDirection = View.TEXT_DIRECTION_INHERIT
        }
        when (val item = items[position]) {
            is SheetDescription -> holder.translation!!.let { binding ->
                MessageTranslationBinder.bindSheet(item.sheet, binding, vm, null)
                if (!item.sheet.translatable) {
                    // The binder shows translatable sheets only: the others show their text as it is.
                    binding.textHtml.setHtml(item.sheet.description, HtmlImageGetter(binding.textHtml))
                    binding.root.visibility = View.VISIBLE
                }
                // vm.locale must already hold a value or the !! throws. SheetLocaleHelper takes
                // the sheet, the premium flag and that locale, and its result becomes a layout
                // direction.
                val direction = TextUtils.getLayoutDirectionFromLocale(SheetLocaleHelper.direction(item.sheet, vm.isPremium.value == true, vm.locale.value!!))
                // Any direction other than right to left, including an undetermined one, gives
                // left to right.
                binding.root.textDirection = if (direction == View.LAYOUT_DIRECTION_RTL) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
            }
            is SheetFragment.SectionHeader -> (view as TextView).apply {
                text = item.title
                setTypeface(null, Typeface.BOLD)
                setTextColor(accentColor)
            }
            is OccurrenceGroup -> bindGroup(view as LinearLayout, item)
            is TechnicalSheetItem -> (view as TextView).apply {
                // A tap opens the technical sheet, with techSheetClientId sent as client data.
                text = activity.getString(R.string.sheet_label_value, item.label, item.value)
                setOnClickListener { sheet?.let { PdfOpener.openTechnicalSheet(activity, it, techSheetClientId) } }
            }
            is MapItem -> (view as TextView).apply {
                // When the sheet's one address has no text, its coordinates are shown instead, to
                // five decimals: latitude 50.123456 shows as 50.12346. format uses the default
                // locale, so the decimal mark may be a comma.
                text = if (item.singleNoValue) item.coords.joinToString("\n") { "%.5f, %.5f".format(it.latitude, it.longitude) }
                else activity.getString(R.string.sheet_see_map)
                setTextColor(accentColor)
                setOnClickListener { item.onClick() }
            }
            is AddressItem -> (view as TextView).text = item.getValue()
            is PhoneItem -> link(view as TextView, item.label, item.number) { PhoneCallHelper.showCallConfirmation(activity, item.number) }
            is EmailItem -> link(view as TextView, item.label, item.email) {
                activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${item.email}")))
            }
            is WebsiteItem -> link(view as TextView, item.label, item.url) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.url)))
            }
            is SheetDocument -> link(view as TextView, item.title, "") { openDocument(holder, item) }
            is SheetFragment.SheetListItem -> bindSheets(view as LinearLayout, item)
        }
        // When action buttons are shown, the last row gets 72 dp at the bottom to stay clear of
        // them. Every other row copies its top padding, which also undoes that extra space when a
        // holder is reused for another position.
        val bottom = if (hasFabs && position == items.lastIndex) DimensionUtils.dpToPx(activity, 72f) else view.paddingTop
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottom)
    }

    private fun link(view: TextView, label: String, value: String, onClick: () -> Unit) {
        // Blank parts are dropped: label "Tel" with number "123" gives "Tel : 123", while an empty
        // label gives just "123". Documents pass an empty value, so only their title shows.
        view.text = listOf(label, value).filter { it.isNotBlank() }.joinToString(" : ")
        view.setTextColor(accentColor)
        view.setOnClickListener { onClick() }
    }

    /** An audio file plays and pauses in place; any other file is a PDF shown in the app. */
    private fun openDocument(holder: ViewHolder, document: SheetDocument) {
        // The extension is taken after the last dot of the whole address and compared in lower
        // case. An address with no dot yields the whole address, which is not in the set, so it
        // opens as a PDF.
        if (document.url.substringAfterLast('.').lowercase() !in audioExtensions) {
            PdfOpener.open(activity, document.url, document.title, sheet?.isShareable() == true)
            return
        }
        val player = holder.mediaPlayer
        when {
            // The first tap prepares the player asynchronously and starts it once it is ready;
            // later taps toggle between pause and play on the same player.
            player == null -> holder.mediaPlayer = MediaPlayer().apply {
                setDataSource(document.url)
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
            player.isPlaying -> player.pause()
            else -> player.start()
        }
    }

    private fun bindGroup(layout: LinearLayout, group: OccurrenceGroup) {
        layout.removeAllViews()
        // FULL style in the default locale, which spells out the weekday, day, month and year.
        val format = DateFormat.getDateInstance(DateFormat.FULL)
        val (start, end) = group.entry.key
        layout.addView(text().apply {
            // Null dates are dropped: a group with only a start shows one date, and a group with
            // both shows them joined by " - ".
            text = listOfNotNull(start, end).joinToString(" - ") { format.format(it) }
            setTypeface(null, Typeface.BOLD)
        })
        // Occurrence ids of this user's favourites for the sheet, read once per bind and compared
        // with each row's favoriteId.
        val favorites = activity.dao.favoriteDao.forUser(activity.appPreferences.userId).equalTo("product.id", sheetId)
            .findAll().mapNotNull { it.occurrenceId }
        for (occurrence in group.entry.value) {
            val times = listOfNotNull(occurrence.startTime, occurrence.endTime).joinToString(" - ")
            layout.addView(text().apply {
                val star = if (favoriteVisible && occurrence.favoriteId in favorites) "★ " else ""
                // An occurrence with neither a start nor an end time shows the all-day label.
                text = star + times.ifEmpty { activity.getString(R.string.sheet_all_day) }
                setTextColor(accentColor)
                // Opens this same sheet, scoped to the tapped occurrence.
                setOnClickListener { CheckoutService.openSheet(activity, sheetId, categoryId, occurrence.id) }
            })
        }
    }

    /** Suggestions open in their own categories, the same category's sheets in this one. */
    private fun bindSheets(layout: LinearLayout, list: SheetFragment.SheetListItem) {
        // Children are rebuilt on every bind, so a reused layout never keeps rows from another
        // list.
        layout.removeAllViews()
        for (other in list.sheets) {
            layout.addView(text().apply {
                text = other.name
                setTextColor(accentColor)
                setOnClickListener { CheckoutService.openSheet(activity, other.id, if (list.isSuggestion) null else list.category?.id) }
            })
        }
    }

    companion object {
        /**
         * View types; the values only need to be distinct.
         */
        private const val textType = 0
        private const val groupType = 1
        private const val descriptionType = 2
        /**
         * Extensions, in lower case, that play in place instead of opening as a PDF.
         */
        private val audioExtensions = setOf("mp3", "wav", "m4a", "ogg")
    }
}
