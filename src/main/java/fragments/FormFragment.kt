/*
 * Turns the form stored on a category into field views, collects them in fields, and posts the
 * answers when the user sends. onCreateView builds views from the form's components and registers
 * image fields in imageFields, so picked pictures reach them. send validates every field, then
 * splits the filled values into plain parameters and image files. Both lists are cleared on each
 * view creation, so a recreated view holds no old views.
 */
package fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.api.AppApi
import app.forms.FormField
import app.forms.FormFieldsetView
import app.forms.FormImageView
import app.forms.FormListView
import app.forms.FormRadioGroupView
import app.forms.FormSwitchView
import app.ui.TitledFragment
import com.github.kittinunf.fuel.core.FileDataPart
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import logging.Logger
import model.Form
import model.FormComponent
import org.json.JSONObject
import theme.ThemeColors
import java.io.File

/**
 * The form that a category carries: its fields, each checked on sending; a valid form goes to the
 * server with its image fields as file parts.
 */
class FormFragment : FormHostFragment(), TitledFragment {
    private val activity get() = requireActivity() as AppActivity
    private val categoryId get() = requireArguments().getString(categoryIdKey)!!

    /** Every field, with the key its value is sent under; a fieldset's images are fields of their own. */
    private val fields = ArrayList<Pair<String, FormField>>()

    companion object {
        private const val TAG = "FormFragment"
        private const val categoryIdKey = "categoryId"

        fun newInstance(categoryId: String) = FormFragment().apply {
            arguments = Bundle().apply { putString(categoryIdKey, categoryId) }
        }
    }

    override fun isBackEnabled() = true

    override fun getTitle(): String = activity.dao.categories().findCategory(categoryId)?.title ?: ""

    fun labelSize(): Float = resources.getDimension(R.dimen.forms_label_size)

    fun labelColor(): Int = ThemeColors.accentColor(activity.appPreferences)

    fun defaultBackground(): Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.g_form_image_background)

    fun errorBackground(): Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.g_form_image_error_background)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_form, container, false)
        // Without the category or its form, the empty layout is returned and no fields exist.
        val form = activity.dao.categories().findCategory(categoryId)?.form ?: return view
        fields.clear()
        imageFields.clear()
        view.findViewById<TextView>(R.id.textViewFormTitle).text = form.title
        view.findViewById<TextView>(R.id.textViewFormDescription).text = form.description
        val fieldsLayout = view.findViewById<LinearLayout>(R.id.formFields)
        // Unknown component types give null and are left out of the layout.
        form.components.forEach { component -> fieldView(component)?.let { fieldsLayout.addView(it) } }
        view.findViewById<View>(R.id.buttonSend).setOnClickListener { send(form, it) }
        return view
    }

    private fun fieldView(c: FormComponent): View? {
        val context = requireContext()
        val options = c.options.map { it.key to it.label }.toMutableList()
        // Each view gets the component's title, default value, options and required flag, with
        // this fragment handed in as its host. For a fieldset, the recursive call records the
        // children in fields, and only the image children are placed inside the fieldset.
        val view = when (c.type) {
            "fieldset" -> FormFieldsetView(context, null, 0, c.required, c.title, c.description, c.columnCount, this).also { fieldset ->
                c.components.forEach { child -> (fieldView(child) as? FormImageView)?.let { fieldset.addImageView(it) } }
            }
            "image" -> FormImageView(context, c.id, null, 0, this, activity, c.title, null, c.required, c.description, this)
                .also { imageFields[c.id] = it }
            "list" -> FormListView(context, null, 0, activity, c.title, null, c.defaultValue, options, c.required, c.description, this)
            "radio" -> FormRadioGroupView(context, null, 0, c.title, null, c.defaultValue, options, c.required, c.description, this)
            "switch" -> FormSwitchView(context, null, 0, c.title, null, c.defaultValue, c.key, c.required, c.description, this)
            else -> {
                Logger.tag(TAG).warn("Unknown form component ${c.type} skipped")
                return null
            }
        }
        // Recorded in build order under the component key; a fieldset is recorded after its
        // children.
        fields.add(c.key to view)
        return view
    }

    /** Checks every field, so that each shows its error; sends the filled ones when all are valid. */
    private fun send(form: Form, button: View) {
        // map runs before all, so every field runs isValid and shows its error; all on its own
        // would stop at the first invalid field.
        val valid = fields.map { it.second.isValid() }.all { it }
        if (!valid) {
            Toast.makeText(requireContext(), R.string.forms_invalid, Toast.LENGTH_LONG).show()
            return
        }
        // Empty values are not sent, so optional blank fields are left out.
        val filled = fields.filter { it.second.value().isNotEmpty() }
        // Example: a list keyed "color" holding "red" and an image keyed "photo" give the
        // parameters form_id, app_id and color=red, plus one file part named photo.
        val params = listOf("form_id" to form.id.toString(), "app_id" to activity.appPreferences.id.toString()) +
            filled.filter { it.second !is FormImageView }.map { it.first to it.second.value() }
        // An image field's value is its file path.
        val files = filled.filter { it.second is FormImageView }.map { FileDataPart(File(it.second.value()), name = it.first) }
        // Disabled while the request runs, so a second tap cannot send the form twice.
        button.isEnabled = false
        AppApi.postForm(params, files).responseString { _, _, result ->
            if (!isAdded) return@responseString
            button.isEnabled = true
            // The status comes from the JSON body's response.status; an unreadable body gives
            // null, which counts as not sent.
            val status = result.component1()?.let { runCatching { JSONObject(it).getJSONObject("response").getString("status") }.getOrNull() }
            // component2 is the request's error, logged when present.
            if (result.component2() != null) Logger.tag(TAG).error(result.component2())
            val accepted = status == "ok"
            Toast.makeText(requireContext(), if (accepted) R.string.forms_sent else R.string.forms_not_sent, Toast.LENGTH_LONG).show()
            // A sent form closes the screen; on failure the screen stays so the user can try
            // again.
            if (accepted) parentFragmentManager.popBackStack()
        }
    }
}
