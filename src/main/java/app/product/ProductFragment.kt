/*
 * A fragment with two buttons for one sheet: one opens the sheet's technical sheet PDF, and the
 * other adds a product to the cart, asking for an option first when the product has any. Both
 * buttons read the sheet by the id in the arguments, so the fragment must be built with
 * newInstance. When the sheet is missing, both buttons are hidden and do nothing. With
 * openTechSheet set, the technical sheet opens once on first creation but not when the fragment is
 * recreated.
 */
package app.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.helpers.CartManager
import app.pdf.PdfOpener
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import database.CartItemDao
import models.Product2

/**
 * A product sheet's pane: its technical sheet button (opened at once with openTechSheet) and, for
 * a product, adding it to the cart with one of its options.
 */
class ProductFragment : Fragment() {
    companion object {
        /**
         * Argument keys, shared by newInstance and onCreateView.
         */
        private const val sheetIdKey = "sheet_id"
        private const val openTechSheetKey = "open_tech_sheet"

        fun newInstance(sheetId: String, openTechSheet: Boolean): Fragment = ProductFragment().apply {
            arguments = Bundle().apply {
                putString(sheetIdKey, sheetId)
                putBoolean(openTechSheetKey, openTechSheet)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity() as AppActivity
        // The !! fails if the fragment was created without newInstance.
        val sheet = activity.dao.sheetDao.findById(requireArguments().getString(sheetIdKey)!!)
        val techSheet = Button(activity).apply {
            text = getString(R.string.sheet_technical_sheet)
            // Hidden when the sheet is missing or has no technical sheet link.
            visibility = if (sheet?.technicalSheetLinks?.isNotEmpty() == true) View.VISIBLE else View.GONE
            setOnClickListener { sheet?.let { PdfOpener.openTechnicalSheet(activity, it, null) } }
            // post delays the click until the button is attached. The savedInstanceState check
            // keeps a recreation, such as a rotation, from opening the PDF again.
            if (savedInstanceState == null && requireArguments().getBoolean(openTechSheetKey)) post { performClick() }
        }
        val addToCart = Button(activity).apply {
            text = getString(R.string.add_to_cart)
            // Only sheets of the product type can be added to the cart.
            visibility = if (sheet?.type == Product2.typeProduct) View.VISIBLE else View.GONE
            setOnClickListener { sheet?.let { chooseOption(activity, it) } }
        }
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(techSheet)
            addView(addToCart)
        }
    }

    private fun chooseOption(activity: AppActivity, sheet: Product2) {
        val options = sheet.options.filterNotNull()
        // Without options, one item goes straight to the cart with an empty option list.
        if (options.isEmpty()) return addToCart(activity, sheet.id, emptyList())
        // One option is chosen from a single-choice list whose first entry starts selected; an
        // option without a translated name shows as an empty row.
        MaterialDialog.Builder(activity)
            .title(R.string.add_to_cart)
            .items(options.map { it.optionValue?.translation?.name.orEmpty() })
            .itemsCallbackSingleChoice(0) { _, _, which, _ ->
                addToCart(activity, sheet.id, listOf(options[which].id))
                // Returning true accepts the chosen index.
                true
            }
            .positiveText(android.R.string.ok)
            .show()
    }

    /** One more of the sheet with these options in the cart, then the "added" dialog. */
    private fun addToCart(activity: AppActivity, sheetId: String, optionIds: List<Long>) {
        // The add runs asynchronously. Its success callback looks up the resulting cart line and
        // shows the confirmation only if that line is found among active and allowed items.
        CartManager.addOptionsAsync(activity.dao, sheetId, 1, optionIds, {
            // The line's id is computed from the sheet id and the chosen option ids.
            activity.dao.getCartItemDao().getActiveAndAllowed().equalTo("id", CartItemDao.itemId(sheetId, optionIds)).findFirst()
                ?.let { CartManager.showItemAddedDialog(activity, it, 1) }
        }, null)
    }
}
