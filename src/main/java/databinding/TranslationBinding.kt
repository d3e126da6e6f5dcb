/*
 * Holds the translation layout's views: the HTML text, the translated text and its container, a
 * progress bar, and the retry and show-original buttons. All of them are found once when the
 * binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.mirivia.lessines.R
import org.sufficientlysecure.htmltextview.HtmlTextView

/** The views of layout/translation: an HTML text with the switch to its translation. */
class TranslationBinding private constructor(val root: View) {
    val buttonRetry: Button = root.findViewById(R.id.buttonRetry)
    val buttonShowOriginal: Button = root.findViewById(R.id.buttonShowOriginal)
    val textHtml: HtmlTextView = root.findViewById(R.id.textHtml)
    val translationText: TextView = root.findViewById(R.id.translationText)
    val translationContainer: View = root.findViewById(R.id.translationContainer)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)

    companion object {
        // Passing a parent lets the layout's params apply. With attachToParent true, inflate
        // returns the parent, so root is the parent and every lookup searches it.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            TranslationBinding(inflater.inflate(R.layout.translation, parent, attachToParent))
    }
}
