/*
 * A ViewModel factory that ignores the requested class and always builds a GeofenceManager from
 * the stored Context.
 */
package app.geofence

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Builds the GeofenceManager, which needs a Context. */
class GeofenceManagerFactory(private val context: Context) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked, so this factory is only for obtaining a GeofenceManager.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = GeofenceManager(context) as T
}
