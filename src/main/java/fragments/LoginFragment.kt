/*
 * Shows the account state and runs login. onViewCreated reads the session once to choose between
 * the logged-in text and the form. login checks the input and calls the server. On success it
 * replaces every stored user row with the returned user in one transaction, saves the user's id in
 * the preferences, updates push tags and pops the screen.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.api.AppApi
import app.helpers.OneSignalHelper
import app.ui.TitledFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import model.AddressRecord
import org.json.JSONObject

/**
 * The account: the logged-in user's e-mail, or a login form. Logging in asks the app's server and
 * stores the user it returns as the one user row (the session), then goes back.
 */
class LoginFragment : Fragment(), TitledFragment {
    private val activity get() = requireActivity() as AppActivity

    override fun isBackEnabled() = true

    override fun getTitle(): String = getString(R.string.account)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val user = activity.dao.session.user
        // The form shows only when logged out, and the account text is cleared then.
        view.findViewById<View>(R.id.layoutLoginForm).visibility = if (user == null) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.textViewAccount).text = user?.let { getString(R.string.logged_in_as, it.email.orEmpty()) }
        val button = view.findViewById<Button>(R.id.buttonLogin)
        button.setOnClickListener {
            // The e-mail is trimmed, while the password is kept exactly as typed.
            login(view.findViewById<EditText>(R.id.editTextEmail).text.toString().trim(), view.findViewById<EditText>(R.id.editTextPassword).text.toString(), button)
        }
    }

    private fun login(email: String, password: String, button: Button) {
        // Captured once, so the callback can use the activity without calling requireActivity
        // later.
        val activity = activity
        // Empty fields stop here, before any request.
        if (email.isEmpty() || password.isEmpty()) return showMessage(activity, R.string.fill_to_continue)
        // Disabled while waiting, so a second tap cannot start another login.
        button.isEnabled = false
        AppApi.login(email, password, activity.appPreferences.id.toString()).responseString { _, _, result ->
            button.isEnabled = true
            // No body, or a body without a response object, gives null, which is shown as a
            // connection problem.
            val response = result.component1()?.let { runCatching { JSONObject(it).getJSONObject("response") }.getOrNull() }
            when {
                response == null -> showMessage(activity, R.string.unavailable_internet)
                // Any status other than "ok", a missing one included, is a refusal.
                response.optString("status") != "ok" -> showMessage(activity, R.string.login_refused)
                else -> {
                    val user = response.getJSONObject("user")
                    // Deleting first keeps at most one user row, which Session.user relies on.
                    activity.dao.realm.executeTransaction { realm ->
                        realm.delete(AddressRecord::class.java)
                        realm.copyToRealmOrUpdate(AddressRecord().also {
                            it.id = user.getLong("id")
                            it.appId = activity.appPreferences.id
                            it.email = user.optString("email")
                        })
                        activity.appPreferences.userId = user.getLong("id")
                    }
                    // The user's groups become the device's group tags for targeted pushes.
                    OneSignalHelper.updateUserGroups(user.optJSONArray("groups")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty().sorted())
                    // Leaves the account screen once the user is stored.
                    activity.supportFragmentManager.popBackStack()
                }
            }
        }
    }

    private fun showMessage(activity: AppActivity, message: Int) {
        // A plain dialog with one OK button.
        MaterialDialog.Builder(activity).content(message).positiveText(android.R.string.ok).show()
    }
}
