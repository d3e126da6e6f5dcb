/*
 * Presents a single-choice list as a read-only text field. Tapping either the field or its row
 * opens a dialog of option labels. `options` is split into parallel `keys` and `labels` lists, and
 * `indice` points into both. The field shows the label, while `value()` returns the key. Picking
 * an option sets `indice`, the dialog's "none" button clears it, and validation fails only when
 * the field is required and `indice` is null.
 */
package app.forms

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import fragments.FormFragment
import utils.ActivityUtils

class FormListView(context: Context, attrs: AttributeSet?, defStyle: Int, val activity: AppActivity,
                           title: String?, value: String?, defaultValue: String?, val options: MutableList<Pair<String, String>>, private val required: Boolean, description: String?, formFragment: FormFragment): LinearLayout(context, attrs, defStyle), FormField {

    private val editText: EditText
    private val errorView: TextView
    private val titleView: TextView
    private val descriptionView: TextView

    /**
     * Filled in the same order from `options`, so the same index gives an option's key and its
     * label.
     */
    private val keys = ArrayList<String>()
    private val labels = ArrayList<String>()

    /**
     * Index into `keys`/`labels`, or null when nothing is chosen. An example with options
     * [("a","Alpha"),("b","Beta")] is traced below.
     */
    var indice: Int? = null

    init {
        setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setOrientation(LinearLayout.VERTICAL)

        inflate(context, R.layout.g_form_list, this)

        descriptionView = findViewById<View>(R.id.textViewDescription) as TextView
        titleView = findViewById<View>(R.id.textViewTitle) as TextView
        editText = findViewById<View>(R.id.editTextValue) as EditText
        errorView = findViewById<View>(R.id.textViewError) as TextView

        setTitleText(titleView, title, required, formFragment.labelSize(), formFragment.labelColor())
        setDescriptionText(descriptionView, description)
        setErrorText(errorView, null)

        options.forEach {
            keys.add(it.first)
            labels.add(it.second)
        }

        // Value > Default Value > Nothing
        val initialValue = if(value != null && !value.isBlank()) value else if(defaultValue != null && !defaultValue.isBlank()) defaultValue else null
        // The initial value is matched against keys, not labels. With "b" the loop sets `indice`
        // to 1 and the field shows "Beta". With a duplicate key, the first match wins. An unknown
        // key leaves `indice` null and only the hint is shown.
        if(initialValue != null) {
            for (index in keys.indices) {
                if(keys[index] == initialValue) {
                    indice = index
                    break
                }
            }
        }

        editText.hint = activity.getString(R.string.forms_select_option)
        indice?.let { editText.setText(labels[it]) }
        editText.setOnClickListener { onEditClick(it) }
        setOnClickListener { onRowClick(it) }
    }

    /*
    Click Listeners
    */

    private fun onEditClick(view: View) {
        showOptionsDialog()
    }

    private fun onRowClick(view: View) {
        showOptionsDialog()
    }

    private fun showOptionsDialog() {
        // The keyboard is hidden first, because the tap lands on an `EditText`.
        ActivityUtils.hideKeyboard(activity)
        val builder = MaterialDialog.Builder(context)
                .title(context.getString(R.string.forms_select_option))
                .items(labels)
                .negativeText(context.getString(R.string.none))

        // When nothing is chosen, -1 opens the dialog with no preselected item.
        builder.itemsCallbackSingleChoice(indice ?: -1) { dialog, itemView, which, text ->
            onOptionSelected(dialog, itemView, which, text)
        }.onNegative { dialog, which ->
            onOptionCleared(dialog, which)
        }.show()
    }

    /**
     * `which` is the position in `labels`, so it can be used directly as `indice`. Returning true
     * accepts the choice.
     */
    private fun onOptionSelected(dialog: MaterialDialog, itemView: View, which: Int, text: CharSequence): Boolean {
        indice = which
        editText.setText(text)
        return true
    }

    private fun onOptionCleared(dialog: MaterialDialog, action: DialogAction) {
        indice = null
        editText.setText("")
    }

    /*
    Validation
    */

    override fun isValid(): Boolean {
        if(required && indice == null) {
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
        // With `indice` 1 in the example above, this returns "b". With no choice it returns "".
        return indice?.let { keys[it] } ?: ""
    }
}
