package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.helpers.PriceFormatter
import app.ui.TitledFragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import io.realm.Sort
import queries.RealmQueries
import utils.DimensionUtils
import java.text.DateFormat

/** The orders history: the user's orders, latest first, with their date and total. */
class OrderFragment : Fragment(), TitledFragment {
    override fun isBackEnabled() = true

    override fun getTitle(): String = getString(R.string.history)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val orders = (requireActivity() as AppActivity).dao.orderDao.query().sort("id", Sort.DESCENDING).findAll()
        val padding = DimensionUtils.dpToPx(context, 16f)
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for (order in RealmQueries.toList(orders)) {
            list.addView(TextView(context).apply {
                setPadding(padding, padding, padding, padding)
                text = getString(R.string.order_line, order.id, order.date?.let { DateFormat.getDateInstance().format(it) }.orEmpty(),
                    PriceFormatter.formatPrice(context, order.total.toDouble()))
            })
        }
        return ScrollView(context).apply { addView(list) }
    }
}
