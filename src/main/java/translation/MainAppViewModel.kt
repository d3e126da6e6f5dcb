package translation

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/** The app-wide state shared by the screens of AppActivity. */
class MainAppViewModel(application: Application) : AndroidViewModel(application)
