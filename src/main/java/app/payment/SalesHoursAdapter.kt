/*
 * Binds a list of Product rows, one per weekday, into schedule rows that show the day name,
 * opening ranges or a closed or always-open label. The row matching the current weekday gets a
 * translucent tint of the configured main colour. Days use 1 for Monday through 7 for Sunday, and
 * both the day name lookup and the today value convert from Calendar's numbering into that scale.
 * setItems replaces the list, refreshes today and redraws all rows.
 */
package app.payment

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import model.Product
import app.helpers.SheetDateFormatter
import app.res.ViewIds
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

class SalesHoursAdapter(private val activity: AppActivity) : RecyclerView.Adapter<SalesHoursAdapter.SalesHoursHolder>() {
    private var items: List<Product>? = null
    /**
     * Weekday names for the default locale, indexed by Calendar day constants.
     */
    var dateSymbols: DateFormatSymbols
        private set
    var today: Int = 0
        private set
    val highlightColor: Int

    inner class SalesHoursHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val dayTextView: TextView
        private val firstRangeTextView: TextView
        private val secondRangeTextView: TextView

        init {
            dayTextView = itemView.findViewById<View>(ViewIds.textViewDay) as TextView
            firstRangeTextView = itemView.findViewById<View>(ViewIds.textViewFirst) as TextView
            secondRangeTextView = itemView.findViewById<View>(ViewIds.textViewSecond) as TextView
        }

        fun bind(salesHours: Product) {
            val names = dateSymbols.weekdays
            // weekdays is indexed by Calendar constants, where SUNDAY is 1 and MONDAY is 2. Day 1
            // (Monday) therefore maps to index 2, and day 7 maps to Calendar.SUNDAY, which is 1.
            val dayText = names[if (salesHours.day == 7) Calendar.SUNDAY else salesHours.day + 1]

            dayTextView.text = dayText
            // Background and visibility are set on every bind because holders are recycled, and a
            // row would otherwise keep a previous day's state.
            if (salesHours.day == today) {
                itemView.setBackgroundColor(highlightColor)
            } else {
                itemView.setBackgroundColor(Color.WHITE)
            }
            if (salesHours.isOpen) {
                val from1 = salesHours.firstOpening
                val to1 = salesHours.firstClosing
                val from2 = salesHours.secondOpening
                val to2 = salesHours.secondClosing
                // When the day is open with all four times null, it is shown as open all day.
                if (null == from1 && null == to1 && null == from2 && null == to2) {
                    firstRangeTextView.setText(R.string.opened_all_days)
                    firstRangeTextView.visibility = View.VISIBLE
                    secondRangeTextView.visibility = View.GONE
                } else {
                    var hasFirstRange = false
                    // A range counts only when both its ends are present; a lone opening or
                    // closing time is ignored.
                    if (null != from1 && null != to1) {
                        firstRangeTextView.text = SheetDateFormatter.formatTime(from1) + " - " + SheetDateFormatter.formatTime(to1)
                        hasFirstRange = true
                    }
                    var visible = true
                    var secondVisible = false
                    if (null != from2 && null != to2) {
                        // Without a first range, the second range moves into the first text view.
                        // For example, from1 null with from2 and to2 set shows that range on the
                        // first line and hides the second view.
                        if (hasFirstRange) {
                            secondRangeTextView.text = SheetDateFormatter.formatTime(from2) + " - " + SheetDateFormatter.formatTime(to2)
                            secondVisible = true
                        } else {
                            firstRangeTextView.text = SheetDateFormatter.formatTime(from2) + " - " + SheetDateFormatter.formatTime(to2)
                        }
                    } else {
                        // No complete second range: the first view stays visible only if the first
                        // range was complete, and the second view stays hidden.
                        visible = hasFirstRange
                    }
                    firstRangeTextView.visibility = if (visible) View.VISIBLE else View.GONE
                    secondRangeTextView.visibility = if (secondVisible) View.VISIBLE else View.GONE
                }
            } else {
                firstRangeTextView.setText(R.string.closed)
                firstRangeTextView.visibility = View.VISIBLE
                secondRangeTextView.visibility = View.GONE
            }
        }
    }

    init {
        this.dateSymbols = DateFormatSymbols(Locale.getDefault())
        // Days run from 1 (Monday) to 7 (Sunday); recomputed in setItems
        this.today = 1
        // Prefixes the configured #RRGGBB colour with a low alpha
        this.highlightColor = Color.parseColor("#20" + activity.appPreferences.mainColor!!.substring(1))
    }

    override fun onBindViewHolder(viewHolder: SalesHoursHolder, position: Int) {
        // Items is non-null here, since getItemCount reports 0 when it is null and no rows are
        // then bound.
        val sh = this.items!![position]
        viewHolder.bind(sh)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SalesHoursHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.holder_schedule_basket, parent, false)
        return SalesHoursHolder(itemView)
    }

    fun setItems(items: List<Product>?) {
        this.items = items
        // Calendar gives Sunday as 1 and Monday as 2, so subtracting 1 yields Monday as 1. Sunday
        // becomes 0, which is remapped to 7 below.
        this.today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
        if (today == 0) {
            today = 7
        }
        // The whole list is redrawn so the highlight follows the recomputed today even for
        // unchanged items.
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (null == this.items) 0 else this.items!!.size
    }
}
