package translation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.Locale

/** The app-wide state shared by the screens of AppActivity. */
class MainAppViewModel(application: Application) : AndroidViewModel(application) {
    /** Whether the translation of contents is on. */
    val isPremium: LiveData<Boolean> = MutableLiveData(false)
    val locale: LiveData<Locale> = MutableLiveData(Locale.getDefault())
}
