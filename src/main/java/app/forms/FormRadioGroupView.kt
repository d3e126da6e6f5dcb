/*
 * Builds a radio group from (key, label) pairs. Each option's label goes on its button, and its
 * key is kept in `buttonValues`. The initial choice is the first non-blank of `value` and
 * `defaultValue`, matched against keys. `value()` and validation both scan the buttons' checked
 * state rather than keeping a separate selection, so they follow whatever the user last checked.
 */
package app.forms

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.mirivia.lessines.R
import fragments.FormFragment

class FormRadioGroupView(context: Context, attrs: AttributeSet?, defStyle: Int,
                         title: String?, value: String?, defaultValue: String?, options: MutableList<Pair<String, String>>, private val required: Boolean, description: String?, formFragment: FormFragment): LinearLayout(context, attrs, defStyle), FormField {

    private val radioGroup: RadioGroup
    private val titleView: TextView
    private val descriptionView: TextView
    private val errorView: TextView

    /**
     * Maps each inflated button to its option key. Iteration order is not defined, which is
     * harmless as long as at most one button is checked.
     */
    private val buttonValues = HashMap<RadioButton, String>()

    init {
        setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setOrientation(LinearLayout.VERTICAL)

        inflate(context, R.layout.g_form_radio_button_group, this)

        radioGroup = findViewById<View>(R.id.radioGroup) as RadioGroup
        titleView = findViewById<View>(R.id.textViewTitle) as TextView
        descriptionView = findViewById<View>(R.id.textViewDescription) as TextView
        errorView = findViewById<View>(R.id.textViewError) as TextView

        setTitleText(titleView, title, required, formFragment.labelSize(), formFragment.labelColor())
        setDescriptionText(descriptionView, description)
        setErrorText(errorView, null)

        // Value > Default Value > Nothing
        val initialValue = if(value != null && !value.isBlank()) value else if(defaultValue != null && !defaultValue.isBlank()) defaultValue else null
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        options.forEach {
            // Passing false with `radioGroup` as parent gives the button its layout params without
            // attaching it, and `addView` attaches it in option order.
            val button = inflater.inflate(R.layout.g_form_radio_button, radioGroup, false) as RadioButton
            button.text = it.second
            radioGroup.addView(button)

            // `equals` on a null `initialValue` returns false, so no button starts checked when
            // both `value` and `defaultValue` are blank.
            if(initialValue.equals(it.first))
                radioGroup.check(button.id)

            buttonValues.put(button, it.first)
        }
        // Only the last button loses its background drawable; an empty option list skips this.
        if(radioGroup.childCount > 0){
            val lastChild = radioGroup.getChildAt(radioGroup.childCount - 1)
            lastChild.setBackgroundDrawable(null)
        }
    }

    /*
    Helpers
    */

    fun isNothingChecked(): Boolean {
        // Returns false as soon as any mapped button is checked. With no options it returns true.
        buttonValues.forEach {
            if(it.key.isChecked) {
                return false
            }
        }

        return true
    }

    /*
    Validation
    */

    override fun isValid(): Boolean {
        // A required group fails only while no button is checked.
        if(required && isNothingChecked()) {
            setErrorText(errorView, context.getString(R.string.forms_error_required_field))
            return false
        }
        else {
            setErrorText(errorView, null)
        }
        return true
    }

    /*
    Form Status
    */

    override fun value(): String {
        var output = ""
        // If more than one button were checked, the last one visited in map order would win. With
        // none checked the result is "".
        buttonValues.forEach {
            if(it.key.isChecked) {
                output = it.value
            }
        }
        return output
    }
}
