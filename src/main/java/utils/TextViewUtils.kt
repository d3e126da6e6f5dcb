/*
 * Fills a TextView and ties its visibility to whether the text has content.
 */
package utils

import android.view.View
import android.widget.TextView

object TextViewUtils {
    /** Shows the text, or hides the view when there is none. */
    fun setText(view: TextView, text: CharSequence?) {
        view.text = text
        // An empty string hides the view just as null does. GONE also frees the space the view
        // would take in its layout.
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
