/*
 * Flattens several independently set sources into a single list for a RecyclerView. The sources
 * are the inside/outside category pair, categories, favourites, recent sheets and messages. Every
 * setter stores its part and calls rebuild, which recomputes the whole item list in a fixed order
 * and redraws it. View types are chosen from each item's class. Binding reads the fragment's
 * inside/outside mode and the shared MainAppViewModel's translation state. That view model is
 * observed so that message rows redraw while a translation progresses.
 */
package wall

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.helpers.MessageTranslationBinder
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import databinding.TranslationBinding
import divider.Divider
import htmlimage.HtmlImageGetter
import items.CategoryPair
import items.FavoritesData
import items.SheetsData
import listeners.OnCategorySelectedListener
import model.Category
import model.Message
import model.ProductOccurrence
import models.Product2
import provider.DividerProvider
import services.CheckoutService
import theme.ThemeColors
import translation.MainAppViewModel
import utils.DimensionUtils

/**
 * The wall's list: the inside/outside switch, the categories of the shown side, the favourites,
 * the recent sheets and the messages, each section present only when it has content.
 */
class WallAdapter(
    private val context: Context,
    private val activity: AppActivity,
    private val fragment: WallFragment,
    private val listener: OnCategorySelectedListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DividerProvider {

    /**
     * View-type codes returned by getItemViewType and handed back to onCreateViewHolder.
     */
    companion object {
        const val categoryViewType = 1
        const val sheetViewType = 2
        const val rowViewType = 3
        const val titleViewType = 4
        const val messageViewType = 5
        const val pairViewType = 6
        /**
         * The displayMode value that turns the wall's own categories into rows.
         */
        const val listDisplayMode = "list"
    }

    private var categoryPair: CategoryPair? = null
    private var categories: List<Category> = emptyList()
    private var displayMode = ""
    private var favorites: FavoritesData? = null
    private var recentSheets: SheetsData? = null
    private var messages: List<Message?> = emptyList()
    private var items: List<Any?> = emptyList()
    /**
     * Read once, when the adapter is built; later changes to the preferences do not recolour it.
     */
    private val accentColor = ThemeColors.accentColor(activity.appPreferences)
    /**
     * The bounds set the divider's thickness to 1dp, which is 2px at density 2.
     */
    private val divider = ColorDrawable(Color.LTGRAY).apply { setBounds(0, 0, 0, DimensionUtils.dpToPx(context, 1f)) }
    /**
     * Scoped to the activity, so it is the same instance any other screen of that activity
     * obtains.
     */
    private val viewModel = ViewModelProvider(activity)[MainAppViewModel::class.java]

    private class Title(val text: String)

    /** A message: its subject over its text, which offers its translation. */
    private class MessageHolder(view: View, val subject: TextView, val binding: TranslationBinding) : RecyclerView.ViewHolder(view)

    init {
        // A message being translated shows its progress, and then its translation.
        viewModel.translatingItems.observe(fragment.viewLifecycleOwner) { notifyDataSetChanged() }
    }

    /**
     * The current flattened list. rebuild replaces it rather than changing it, so a list returned
     * earlier stays as it was.
     */
    fun items(): List<Any?>? = items

    /**
     * displayMode is kept, so the next setCategories call is the one that changes it.
     */
    fun clear() {
        categoryPair = null
        categories = emptyList()
        favorites = null
        recentSheets = null
        messages = emptyList()
        rebuild()
    }

    fun setCategories(categories: List<Category>, displayMode: String) {
        this.categories = categories
        this.displayMode = displayMode
        rebuild()
    }

    fun setMessages(messages: List<Message?>) {
        this.messages = messages
        rebuild()
    }

    fun setFavorites(favorites: FavoritesData?) {
        this.favorites = favorites
        rebuild()
    }

    fun setRecentSheets(recentSheets: SheetsData?) {
        this.recentSheets = recentSheets
        rebuild()
    }

    fun setCategoryPair(categoryPair: CategoryPair?) {
        this.categoryPair = categoryPair
        rebuild()
    }

    /**
     * The order is pair, categories, favourites, recent sheets, then messages. A non-null
     * FavoritesData or SheetsData adds its title even when it holds no entries. For example, a
     * pair, two categories and three recent sheets give 1 + 2 + 1 + 3 = 7 rows.
     */
    private fun rebuild() {
        val list = ArrayList<Any?>()
        categoryPair?.let { list.add(it) }
        list.addAll(categories)
        favorites?.let {
            list.add(Title(context.getString(R.string.favorites)))
            list.addAll(it.items)
        }
        recentSheets?.let {
            list.add(Title(context.getString(R.string.recent_sheets)))
            list.addAll(it.sheets)
        }
        // The check runs before nulls are filtered out, so a list of only nulls still adds the
        // title.
        if (messages.isNotEmpty()) {
            list.add(Title(context.getString(R.string.messages)))
            list.addAll(messages.filterNotNull())
        }
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * A Category counts as a row only in list mode and only if it is one of the wall's own
     * categories, compared with equals. Categories from the favourites stay tiles. Titles, and
     * anything unmatched, fall to titleViewType.
     */
    override fun getItemViewType(position: Int): Int = when (val item = items[position]) {
        is CategoryPair -> pairViewType
        is Category -> if (displayMode == listDisplayMode && item in categories) rowViewType else categoryViewType
        is Product2, is ProductOccurrence -> sheetViewType
        is Message -> messageViewType
        else -> titleViewType
    }

    /**
     * Only message rows draw the grey line beneath them.
     */
    override fun getBottomDivider(position: Int): Divider? =
        if (getItemViewType(position) == messageViewType) Divider.DrawableDivider(divider) else null

    /**
     * The 12dp padding is converted once and shared by every cell built here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val padding = DimensionUtils.dpToPx(context, 12f)
        if (viewType == messageViewType) {
            val layout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, padding)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val subject = TextView(context).apply { setTextColor(Color.BLACK) }
            layout.addView(subject)
            // Passing true appends the translation layout to the vertical layout, placing it under
            // the subject.
            val binding = TranslationBinding.inflate(LayoutInflater.from(context), layout, true)
            MessageTranslationBinder.applyAccentColor(binding, accentColor)
            return MessageHolder(layout, subject, binding)
        }
        // The pair row is two cells of equal weight that split the width in half. Binding finds
        // them by their child index, 0 and 1.
        val view: View = if (viewType == pairViewType) {
            LinearLayout(context).apply {
                addView(cell(padding), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(cell(padding), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        } else {
            // Row, tile, sheet and title types all get the same plain cell. They differ only in
            // how binding styles it and in which pool recycles it.
            cell(padding)
        }
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // An anonymous holder is enough, since binding reads only itemView.
        return object : RecyclerView.ViewHolder(view) {}
    }

    private fun cell(padding: Int) = TextView(context).apply {
        setPadding(padding, padding, padding, padding)
        setTextColor(Color.BLACK)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        // Cleared first because views are recycled across items. Titles set no listener of their
        // own.
        view.setOnClickListener(null)
        when (item) {
            is CategoryPair -> {
                val layout = view as LinearLayout
                // The inside cell is highlighted when the fragment is in inside mode, and the
                // outside cell in the opposite case.
                bindSide(layout.getChildAt(0) as TextView, item.inside, fragment.isInsideMode) { fragment.setInsideMode(true) }
                bindSide(layout.getChildAt(1) as TextView, item.outside, !fragment.isInsideMode) { fragment.setInsideMode(false) }
            }
            is Category -> {
                (view as TextView).text = item.title
                view.gravity = Gravity.CENTER
                view.background = rounded(accentColor)
                view.setTextColor(Color.WHITE)
                view.setOnClickListener { listener.onCategorySelected(item.id) }
            }
            is Product2 -> {
                bindSheet(view as TextView, item.name)
                view.setOnClickListener { CheckoutService.openSheet(activity, item.id, null) }
            }
            is ProductOccurrence -> {
                // Shows the product name, plus on a second line the occurrence's long-format date
                // when there is an occurrence.
                bindSheet(view as TextView, listOfNotNull(item.product.name, item.occurrence?.let { activity.dateFormatLong.format(it.date) }).joinToString("\n"))
                // Also passes the occurrence id, so the sheet opens on that occurrence; a Product2
                // passes none.
                view.setOnClickListener { CheckoutService.openSheet(activity, item.product.id, null, item.occurrence?.id) }
            }
            is Message -> {
                val messageHolder = holder as MessageHolder
                // Requires isPremium and locale in the view model to already hold values, because
                // !! throws on null.
                val subject = MessageTranslationBinder.pickTranslation(
                    item.language, item.translatable && item.canShowOriginal, viewModel.isPremium.value!!, viewModel.locale.value!!,
                    item.subject, item.subjectTranslations
                )
                messageHolder.subject.text = subject?.text
                // With no subject to show, the line is removed so the text moves up.
                messageHolder.subject.visibility = if (subject == null) View.GONE else View.VISIBLE
                // Unread messages have a bold subject. The typeface is set both ways because the
                // view may be recycled from another message.
                messageHolder.subject.setTypeface(null, if (item.isRead) Typeface.NORMAL else Typeface.BOLD)
                MessageTranslationBinder.bindMessage(item, messageHolder.binding, viewModel)
                if (!item.translatable) {
                    // The binder shows translatable messages only: the others show their text as it is.
                    messageHolder.binding.textHtml.setHtml(item.text, HtmlImageGetter(messageHolder.binding.textHtml))
                    messageHolder.binding.root.visibility = View.VISIBLE
                }
            }
            is Title -> {
                (view as TextView).text = item.text
                view.setTypeface(null, Typeface.BOLD)
                view.setTextColor(accentColor)
                // Title cells draw only accent-coloured bold text, without the rounded fill the
                // other cells use.
                view.background = null
            }
        }
    }

    /**
     * Colours one half of the pair from the selected flag: accent fill with white text, or grey
     * fill with black text.
     */
    private fun bindSide(view: TextView, category: Category, selected: Boolean, onClick: () -> Unit) {
        view.text = category.title
        view.gravity = Gravity.CENTER
        view.background = rounded(if (selected) accentColor else Color.LTGRAY)
        view.setTextColor(if (selected) Color.WHITE else Color.BLACK)
        view.setOnClickListener {
            onClick()
            // Redraws everything because each cell reads the fragment's mode during binding.
            // Without this the colours would not swap after a click.
            notifyDataSetChanged()
        }
    }

    private fun bindSheet(view: TextView, name: String) {
        view.text = name
        // Sheets are left-aligned, unlike the centred category tiles.
        view.gravity = Gravity.START
        view.background = rounded(Color.rgb(240, 240, 240))
        view.setTextColor(Color.BLACK)
    }

    /**
     * Builds a new drawable on each call, with corners of 6dp, so cells never share one mutable
     * background.
     */
    private fun rounded(color: Int) = GradientDrawable().apply {
        cornerRadius = DimensionUtils.dpToPx(context, 6f).toFloat()
        setColor(color)
    }
}
