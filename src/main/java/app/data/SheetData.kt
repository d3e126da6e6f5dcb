/*
 * Picks which sheets of a query result may be shown and, when the user's position is known, orders
 * them by straight-line distance from it.
 */
package app.data

import android.location.Location
import app.util.GeoUtils
import io.realm.RealmResults
import model.Category
import models.Product2
import java.util.Date

object SheetUtils {
    /** A sheet can be shown once it has a name and its publication date has come. */
    fun isReady(sheet: Product2): Boolean =
        sheet.name.isNotBlank() && sheet.publicationDate?.after(Date()) != true
}

object SheetRepoHelper {
    /**
     * The category's sheets that can be shown; with a known location, the nearest first (by their
     * first address with coordinates), those without coordinates last.
     */
    fun filterByLocation(results: RealmResults<Product2>, category: Category, location: Location?): List<Product2> {
        // Invalid Realm objects are dropped first so their fields are not read below.
        val sheets = results.filter { it.isValid && SheetUtils.isReady(it) }
        if (location == null) return sheets
        return sheets.sortedBy { sheet ->
            sheet.addresses().firstNotNullOfOrNull { GeoUtils.toLatLng(it) }?.let {
                val distance = FloatArray(1)
                Location.distanceBetween(location.latitude, location.longitude, it.latitude, it.longitude, distance)
                // distanceBetween writes metres into the first slot. Sheets without usable
                // coordinates sort as Float.MAX_VALUE, after all others, and sortedBy is stable,
                // so they keep their order.
                distance[0]
            } ?: Float.MAX_VALUE
        }
    }
}
