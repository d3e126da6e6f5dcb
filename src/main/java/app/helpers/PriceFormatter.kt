/*
 * Turns numeric prices into display strings. formatNumber applies the default locale's number
 * format with the given decimal bounds, and formatPrice adds a trailing label, an optional plus
 * sign, or the free text for zero.
 */
package app.helpers

import android.content.Context
import com.mirivia.lessines.R
import java.text.NumberFormat

object PriceFormatter {


    fun formatPrice(
        context: Context,
        price: Double,
        showFree: Boolean = true,
        withSign: Boolean = false,
        appendPerPiece: Boolean = false
    ): String {
        // With showFree false, 0.0 is formatted as a number and gets a plus sign when withSign is
        // set.
        return if (price == 0.0 && showFree) {
            context.getString(R.string.free)
        } else {
            val stringPrice = formatNumber(price, 2, 2) + " " +
                    context.getString(if (!appendPerPiece) R.string.sheet_price_label_end else R.string.sheet_piece_per_price_label_end)
            // Example: 3.5 with withSign in an English locale gives "+3.50" followed by a space
            // and the label. Negative prices keep the formatter's minus sign.
            if (withSign && price >= 0)
                "+$stringPrice" else stringPrice
        }
    }


    /**
     * Grouping separators follow the default locale: 1234.5 with 2 and 2 gives 1,234.50 in English
     * and 1.234,50 in German. Extra digits are rounded half-even.
     */
    fun formatNumber(number: Double, minimumDecimalPlaces: Int, maximumDecimalPlaces: Int): String {
        val numberFormat = NumberFormat.getNumberInstance()
        numberFormat.minimumFractionDigits = minimumDecimalPlaces
        numberFormat.maximumFractionDigits = maximumDecimalPlaces
        return numberFormat.format(number)
    }
}
