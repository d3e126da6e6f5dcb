/*
 * Builds a plain list screen from stored data for the category whose id comes in the arguments.
 * onCreateView reads the sub-categories and sheets once into items. The adapter then binds each
 * entry as a text row by its type and routes taps through CheckoutService. The list is not
 * refreshed afterwards, so database changes show only when the view is created again.
 */
package fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.SheetUtils
import app.ui.TitledFragment
import com.mirivia.app720.app.AppActivity
import model.Category
import models.Product2
import services.CheckoutService
import utils.DimensionUtils

/**
 * A category's content: its sub-categories, then its sheets; each opens on a tap.
 */
class CategoryFragment : Fragment(), TitledFragment {
    private val activity get() = requireActivity() as AppActivity
    /**
     * Throws when the fragment is made without newInstance, since the id argument must be present.
     */
    private val categoryId get() = requireArguments().getString(categoryIdKey)!!
    /**
     * A mixed list of Category and Product2 with sub-categories first; it stays empty when the
     * category is not found.
     */
    private var items: List<Any> = emptyList()

    companion object {
        private const val categoryIdKey = "categoryId"

        fun newInstance(categoryId: String) = CategoryFragment().apply {
            arguments = Bundle().apply { putString(categoryIdKey, categoryId) }
        }
    }

    override fun isBackEnabled() = true

    /**
     * The title is empty when the category no longer exists.
     */
    override fun getTitle(): String = activity.dao.categories().findCategory(categoryId)?.title ?: ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val category = activity.dao.categories().findCategory(categoryId)
        if (category != null) {
            // Keeps valid, active sub-categories in position order, followed by valid, ready
            // sheets sorted by name. Both reads are synchronous findAll calls.
            items = activity.dao.categories().byParent(category.id).findAll().filter { it.isValid && it.isActive } +
                activity.dao.sheetDao.query(category, false, false, false).findAll().filter { it.isValid && SheetUtils.isReady(it) }
        }
        // The list view is built in code, with no layout file.
        return RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = ItemsAdapter()
        }
    }

    private inner class ItemsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // 16 dp of padding, converted to pixels for the screen density.
            val padding = DimensionUtils.dpToPx(parent.context, 16f)
            val view = TextView(parent.context).apply {
                setPadding(padding, padding, padding, padding)
                setTextColor(Color.BLACK)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            // A bare holder: the row is the TextView itself, read back through itemView.
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView as TextView
            // Rows are recycled, so text and click listener are set again on every bind.
            when (val item = items[position]) {
                is Category -> {
                    view.text = item.title
                    view.setOnClickListener { CheckoutService.openCategory(activity, item.id) }
                }
                is Product2 -> {
                    view.text = item.name
                    // The sheet opens with this category's id passed along.
                    view.setOnClickListener { CheckoutService.openSheet(activity, item.id, categoryId) }
                }
            }
        }
    }
}
