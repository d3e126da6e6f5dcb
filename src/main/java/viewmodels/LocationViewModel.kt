/*
 * Keeps the last known location in LiveData, so that observers receive it and any later change.
 * Null is allowed and is passed on like any other value.
 */
package viewmodels

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The user's last known location, shared by the screens of AppActivity. */
class LocationViewModel : ViewModel() {
    private val mutableLocation = MutableLiveData<Location?>()
    val location: LiveData<Location?> = mutableLocation

    fun setLocation(l: Location?) {
        // Setting value directly must happen on the main thread. Observers are called right away,
        // before this method returns.
        mutableLocation.value = l
    }
}
