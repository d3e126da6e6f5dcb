/*
 * Robolectric tests for small helpers: colour blending, calendar comparisons, price formatting,
 * localized country names, button backgrounds and the phone-call dialog. Some tests change the
 * default Locale, and that value is restored after every test so it cannot carry over into the
 * next one.
 */
package app.helpers

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.mirivia.lessines.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * Captured when the test instance is built, before any test body runs.
     */
    private val defaultLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    @Test
    fun blendsTwoArgbColours() {
        // 200*0.6 + 255*0.4 = 222 on every channel, alpha included.
        assertEquals(0xDEDEDEDE.toInt(), ColorBlender.blendColors(0xC8C8C8C8.toInt(), 0xFFFFFFFF.toInt(), 0.6f))
        // A weight of 1 returns the first colour unchanged.
        assertEquals(Color.RED, ColorBlender.blendColors(Color.RED, Color.BLUE, 1f))
    }

    @Test
    fun calendarDaysCrossMonthAndYearBoundaries() {
        // 23:50 plus 15 minutes is 00:05 on 1 January 2027.
        val lastDay = GregorianCalendar(2026, Calendar.DECEMBER, 31, 23, 50)
        val nextDay = (lastDay.clone() as Calendar).addMinutes(15)
        assertEquals(2027, nextDay.get(Calendar.YEAR))
        assertTrue(nextDay.isSameDay(GregorianCalendar(2027, Calendar.JANUARY, 1)))
        // The same day and month in another year is not the same date.
        assertTrue(!lastDay.time.isSameDate(GregorianCalendar(2025, Calendar.DECEMBER, 31).time))
        assertTrue(lastDay.time.isSameDate((nextDay.clone() as Calendar).addDays(-1).time))
        // December and January in different years are different months.
        assertTrue(!lastDay.isSameMonth(nextDay))
    }

    @Test
    fun formatsPricesWithFreeSignAndPerPiece() {
        // French formatting uses a comma as the decimal separator and puts the currency label
        // after the number.
        Locale.setDefault(Locale.FRANCE)
        val context = Robolectric.buildActivity(AppCompatActivity::class.java).get()
        val euro = context.getString(R.string.sheet_price_label_end)
        // By default, zero prints the localized free label instead of an amount.
        assertEquals(context.getString(R.string.free), PriceFormatter.formatPrice(context, 0.0))
        assertEquals("0,00 $euro", PriceFormatter.formatPrice(context, 0.0, showFree = false))
        assertEquals("+3,50 $euro", PriceFormatter.formatPrice(context, 3.5, withSign = true))
        assertEquals("-1,25 $euro", PriceFormatter.formatPrice(context, -1.25, withSign = true))
        assertEquals("2,00 " + context.getString(R.string.sheet_piece_per_price_label_end),
            PriceFormatter.formatPrice(context, 2.0, appendPerPiece = true))
    }

    @Test
    fun countryNamesAreLocalizedAndSortedWithoutAccents() {
        Locale.setDefault(Locale.FRENCH)
        val names = CountryNames.getSortedCountryNames()
        assertEquals(Locale.getISOCountries().size, names.size)
        // The comparator never answers 0, so entries are read in order rather than looked up.
        assertEquals("Belgique", names.entries.first { it.key == "BE" }.value)
        val order = names.values.toList()
        // "Égypte" sorts among the E's, before "Équateur" and after "Danemark".
        assertTrue(order.indexOf("Danemark") < order.indexOf("Égypte"))
        assertTrue(order.indexOf("Égypte") < order.indexOf("Espagne"))
    }

    @Test
    fun buttonBackgroundIsARippleOverTheRoundedShape() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val button = Button(activity)
        // Eight values in GradientDrawable's order, an x/y pair per corner clockwise from
        // top-left. Only the top-left and bottom-left pairs are 8 here.
        val radii = ButtonStyler.buildCornerRadii(true, false, 8f)
        assertEquals(listOf(8f, 8f, 0f, 0f, 0f, 0f, 8f, 8f), radii.toList())
        ButtonStyler.applyBackground(button, Color.BLUE, false, radii, 2)
        assertTrue(button.background is RippleDrawable)
    }

    @Test
    fun phoneCallConfirmationDialsTheNumber() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        PhoneCallHelper.showCallConfirmation(activity, "+32 68 25 05 00")
        // Runs the main looper's pending work so the dialog is shown before it is read.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        // The positive button id comes from the Material Dialogs library.
        val positive = dialog.findViewById<View>(com.afollestad.materialdialogs.R.id.md_buttonDefaultPositive)
        positive!!.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        // The number is passed on unchanged, spaces included, after the tel: scheme.
        assertEquals("tel:+32 68 25 05 00", intent.data.toString())
    }
}
