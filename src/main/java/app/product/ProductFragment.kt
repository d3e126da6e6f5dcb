package app.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import app.pdf.PdfOpener
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R

/** A product sheet's pane: its technical sheet button (opened at once with openTechSheet). */
class ProductFragment : Fragment() {
    companion object {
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
        val sheet = activity.dao.sheetDao.findById(requireArguments().getString(sheetIdKey)!!)
        return Button(activity).apply {
            text = getString(R.string.sheet_technical_sheet)
            visibility = if (sheet?.technicalSheetLinks?.isNotEmpty() == true) View.VISIBLE else View.GONE
            setOnClickListener { sheet?.let { PdfOpener.openTechnicalSheet(activity, it, null) } }
            if (savedInstanceState == null && requireArguments().getBoolean(openTechSheetKey)) post { performClick() }
        }
    }
}
