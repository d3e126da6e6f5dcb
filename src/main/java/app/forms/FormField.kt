/*
 * Contract for form inputs: implementers report whether they are valid and the value they submit.
 * Shared default helpers fill a label, description or error TextView and hide it when its text is
 * blank.
 */
package app.forms

import android.util.TypedValue
import android.view.View
import android.widget.TextView

/**
 * A field of a form: it checks itself (showing its own error) and reports the value sent for it.
 */
interface FormField {
    fun isValid(): Boolean

    fun value(): String

    /** The label, marked with a star when the field is required; hidden when there is none. */
    fun setTitleText(view: TextView, title: String?, required: Boolean, labelSize: Float, labelColor: Int) {
        // With required true and a null title the text reads "null *", but the blank check below
        // hides the view anyway.
        view.text = if (required) "$title *" else title
        // labelSize is taken in raw pixels, not sp, so callers pass a size that is already scaled.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize)
        view.setTextColor(labelColor)
        view.visibility = if (title.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    fun setDescriptionText(view: TextView, text: String?) {
        view.text = text
        view.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /** Shows the error under the field, or hides it when there is none. */
    fun setErrorText(view: TextView, error: String?) {
        view.text = error
        view.visibility = if (error.isNullOrBlank()) View.GONE else View.VISIBLE
    }
}
