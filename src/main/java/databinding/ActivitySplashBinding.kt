/*
 * Holds the splash layout's views, looked up once when the binding is made. Because each field has
 * a non-null type, a missing id fails at construction rather than on first use.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.mirivia.lessines.R

/** The views of layout/activity_splash. */
class ActivitySplashBinding private constructor(val root: View) {
    val buttonRetryFetch: Button = root.findViewById(R.id.buttonRetryFetch)
    val loadingMessage: TextView = root.findViewById(R.id.loadingMessage)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val indeterminateProgress: ProgressBar = root.findViewById(R.id.indeterminateProgress)
    val loadingLayout: View = root.findViewById(R.id.loadingLayout)
    val errorTitle: TextView = root.findViewById(R.id.errorTitle)
    val errorMessage: TextView = root.findViewById(R.id.errorMessage)
    val errorLayout: View = root.findViewById(R.id.errorLayout)

    companion object {
        // Inflated with no parent and not attached, so the caller places root itself, for example
        // with setContentView.
        fun inflate(inflater: LayoutInflater) = ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false))
    }
}
