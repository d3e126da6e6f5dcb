/*
 * Turns an address's coordinates into a LatLng, or null when the latitude or the longitude is
 * missing.
 */
package app.util

import entity.AddressItem

data class LatLng(val latitude: Double, val longitude: Double)

object GeoUtils {
    fun toLatLng(a: AddressItem): LatLng? {
        val latitude = a.latitude ?: return null
        val longitude = a.longitude ?: return null
        return LatLng(latitude, longitude)
    }
}
