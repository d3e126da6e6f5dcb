/*
 * Shows a yes/no switch whose "on" state stands for the option `key`. It starts on when the first
 * non-blank of `value` and `defaultValue` equals `key`. Tapping anywhere on the row toggles it.
 * `value()` returns `key` when on and "" when off, and a required switch is valid only when it is
 * on.
 */
package app.forms

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.mirivia.lessines.R
import fragments.FormFragment

class FormSwitchView(context: Context, attrs: AttributeSet?, defStyle: Int,
                                 title: String?, value: String?, defaultValue: String?, val key: String, private val required: Boolean, description: String?, formFragment: FormFragment): LinearLayout(context, attrs, defStyle), FormField {

    private val switchView: Switch
    private val titleView: TextView
    private val descriptionView: TextView
    private val errorView: TextView

    init {
        setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setOrientation(LinearLayout.VERTICAL)

        inflate(context, R.layout.g_form_switch, this)

        switchView = findViewById<View>(R.id.viewSwitch) as Switch
        titleView = findViewById<View>(R.id.textViewTitle) as TextView
        descriptionView = findViewById<View>(R.id.textViewDescription) as TextView
        errorView = findViewById<View>(R.id.textViewError) as TextView

        setTitleText(titleView, title, required, formFragment.labelSize(), formFragment.labelColor())
        setDescriptionText(descriptionView, description)
        setErrorText(errorView, null)

        // Value > Default Value > Nothing
        val initialValue = if(value != null && !value.isBlank()) value else if(defaultValue != null && !defaultValue.isBlank()) defaultValue else null
        // For example, with key "yes", a value of "yes" starts on, while "no", blank or null
        // starts off.
        val isOn = if(initialValue != null) initialValue == key else false

        // Clicks on the whole row are routed to the switch, so the label area toggles it too.
        setOnClickListener { toggleSwitch(it) }
        switchView.isChecked = isOn
    }

    /*
    Click Listeners
    */

    private fun toggleSwitch(view: View) {
        switchView.isChecked = !switchView.isChecked
    }

    /*
    Validation
    */

    override fun isValid(): Boolean {
        // Here "required" means the switch must be turned on, not merely answered.
        if(required && !switchView.isChecked) {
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
        return if(switchView.isChecked) key else ""
    }
}
