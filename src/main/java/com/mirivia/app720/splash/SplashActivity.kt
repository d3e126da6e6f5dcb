/*
 * Runs the splash screen that makes sure an app configuration is stored locally before startApp is
 * called. handleMarqueBlanche looks up the stored AppPreference. If none exists, it asks AppApi
 * for the language list and picks a language. fetchAndInstallApp then downloads the app data and
 * hands it to an AppInstallTask, whose result comes back through onUpdateStateChanged or
 * onUpdateFailed. Progress and failures are published as ViewState values on PreferencesViewModel,
 * and renderState turns them into the loading or error layout, whose retry button restarts the
 * flow.
 */
package com.mirivia.app720.splash

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.lessines.R
import databinding.ActivitySplashBinding
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.fuel.coroutines.awaitResponseResult
import model.AddressRecord
import model.AppPreference
import queries.RealmQueries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import utils.DimensionUtils
import app.helpers.ButtonStyler
import org.json.JSONArray
import org.json.JSONObject
import common.AppConstants
import app.res.UpdateOutcome
import app.api.AppApi
import state.ViewState
import base.BaseActivity
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import task.AppInstallTask
import viewmodel.PreferencesViewModel

class SplashActivity : BaseActivity() {

    private lateinit var binding: ActivitySplashBinding
    private lateinit var appPreferencesViewStateViewModel: PreferencesViewModel

    /**
     * Every coroutine launched here runs on the main dispatcher under this one Job, and the same
     * Job is passed to PreferencesViewModel through the factory.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    fun getJob(): Job = job

    companion object {

        private const val TAG: String = "SplashActivity"
    }

    /**
     * Builds a PreferencesViewModel with the activity's Job when the requested class is assignable
     * from viewModelClass, and throws IllegalArgumentException for any other class.
     */
    private class ViewModelFactory(private val viewModelClass: Class<*>, private val activity: SplashActivity) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(viewModelClass)) {
                @Suppress("UNCHECKED_CAST")
                return PreferencesViewModel(activity.getJob()) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /**
     * Thrown into the Error state only when an update is already running, which lets that case
     * carry its own exception type instead of a bare Exception.
     */
    sealed class App360Exception : Exception() {
        class App30LanguageException : App360Exception()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize ViewBinding
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Styles the retry button with the flavor colour, corners rounded by 5dp converted to
        // pixels, and a 1dp stroke.
        ButtonStyler.applyBackground(
            view         = binding.buttonRetryFetch,
            color        = ContextCompat.getColor(this, R.color.flavor_main_color),
            whiteFill = false,
            radii  = ButtonStyler.buildCornerRadii(true, true, DimensionUtils.dpToPx(this, 5f).toFloat()),
            strokeWidth  = DimensionUtils.dpToPx(this, 1f)
        )

        val factory = ViewModelFactory(PreferencesViewModel::class.java, this)
        // The factory must be passed here because PreferencesViewModel needs the Job as a
        // constructor argument.
        appPreferencesViewStateViewModel = ViewModelProvider(this, factory).get(PreferencesViewModel::class.java)

        // Observe ViewModel state changes
        appPreferencesViewStateViewModel.getViewState().observe(this) { state ->
            renderState(state)
        }

        // Retry on demand
        binding.buttonRetryFetch.setOnClickListener {
            startFetchIfIdle()
        }

        // Kick off the initial fetch
        startFetchIfIdle()
    }

    /**
     * Guards against starting a second fetch while one is shown as loading, so repeated retry taps
     * or a retry during the initial fetch are ignored.
     */
    private fun startFetchIfIdle() {
        // Skip when the view model reports a loading state
        if (appPreferencesViewStateViewModel.getViewState().value is ViewState.Loading) return
        handleMarqueBlanche()
    }

    /**
     * Downloads the full app data for appid in the chosen language and starts an AppInstallTask
     * with it. The realm and running-task checks are made both before and after the network call,
     * because either can change while the request is suspended.
     */
    private fun fetchAndInstallApp(appid: Long, language: String) {
        appPreferencesViewStateViewModel.setViewState(ViewState.Loading(message = getString(R.string.recovery_data)))
        scope.launch {

            // The query below reads addresses through dao, so a closed realm ends the attempt with
            // a generic error.
            if (dao.realm.isClosed) {
                appPreferencesViewStateViewModel.setViewState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
                return@launch
            }

            if (taskHolder.task?.status == AsyncTask.Status.RUNNING) {
                appPreferencesViewStateViewModel.setViewState(
                    ViewState.Error(
                        App360Exception.App30LanguageException(),
                        getString(R.string.an_update_is_already_in_progress),
                        getString(R.string.pleas_try_again_later)
                    )
                )
                return@launch
            }

            // Converted from milliseconds to whole seconds, then reduced by one; for example
            // 10,500 ms gives 10 − 1 = 9. The value is captured before the request and passed to
            // the task as its timestamp.
            val currentTimestamp = Calendar.getInstance().timeInMillis / 1000 -1

            // Only the Result part of the response triple is used, so data is non-null on success
            // and error is non-null on failure. updateTimeInSeconds "0" and orderHistory true are
            // fixed for this request, and userId is null when no address record exists for appid.
            val (data: String?, error: FuelError?) = AppApi.fetchAppInfo(
                appId = appid.toString(),
                updateTimeInSeconds = "0",
                lang = language,
                width = resources.displayMetrics.widthPixels.toString(),
                userId = dao.addressDao.whereAppId(appid).findFirst()?.id?.toString(),
                orderHistory = true,
                externalDb = AppConstants.PLATFORM,
                installDate = settings.getInstallDate(appid).toString()
            ).awaitResponseResult(StringDeserializer(Charsets.UTF_8)).third

            if (dao.realm.isClosed) {
                appPreferencesViewStateViewModel.setViewState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
                return@launch
            }

            if (taskHolder.task?.status == AsyncTask.Status.RUNNING) {
                appPreferencesViewStateViewModel.setViewState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
                return@launch
            }

            // A running-task check on the main thread stays meaningful because taskHolder.task is
            // assigned right after execute in this same block.
            if (error == null && data != null) {
                appPreferencesViewStateViewModel.setViewState(ViewState.Loading(message = getString(R.string.saving_data)))

                // The activity is passed as both context and activity, and the view model goes
                // too, so the task can report back through onUpdateStateChanged or onUpdateFailed
                // and can push its own progress states.
                val task = AppInstallTask(
                    context             = this@SplashActivity,
                    activity            = this@SplashActivity,
                    appid               = appid,
                    appPreferences      = settings,
                    isManualInstallation = null,
                    data                = data,
                    dbid                = 0L,
                    language            = language,
                    timestamp           = currentTimestamp,
                    inventoryMode       = false,
                    viewModel           = appPreferencesViewStateViewModel
                )
                task.execute()
                taskHolder.task = task
            } else {
                // A failed request shows the no-connection message when the device is offline, and
                // a generic error otherwise.
                if (DimensionUtils.isOnline(this@SplashActivity)) {
                    appPreferencesViewStateViewModel.setViewState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
                } else {
                    appPreferencesViewStateViewModel.setViewState(ViewState.Error(Exception(), getString(R.string.no_wifi_no_mobile_title), getString(R.string.no_wifi_no_mobile_content)))
                }
            }
        }
    }

    /**
     * Decides how to start. A stored preference with updateTime above zero means data is already
     * installed, so startApp runs at once. A stored preference without an update time is fetched
     * again with its saved id and language. With no stored preference, the language list is
     * requested and a language is chosen before fetchAndInstallApp.
     */
    private fun handleMarqueBlanche() {
        val appid = 587L
        val savedPref: AppPreference? = RealmQueries.appPreferenceQuery(dao.realm, appid).findFirst()

        if (savedPref != null) {
            if (savedPref.updateTime > 0L) {
                startApp()
                return
            }
            fetchAndInstallApp(savedPref.id, savedPref.language)
            return
        }

        scope.launch {
            if (taskHolder.task?.status == AsyncTask.Status.RUNNING) {
                appPreferencesViewStateViewModel.setViewState(
                    ViewState.Error(
                        App360Exception.App30LanguageException(),
                        getString(R.string.an_update_is_already_in_progress),
                        getString(R.string.pleas_try_again_later)
                    )
                )
                return@launch
            }

            appPreferencesViewStateViewModel.setViewState(ViewState.Loading(message = getString(R.string.recovery_data)))
            // Requests the app list for the fixed appid, of which only the first app's languages
            // array is read.
            val (data: String?, error: FuelError?) = AppApi.fetchApps("$appid").awaitResponseResult(StringDeserializer(Charsets.UTF_8)).third

            if (error == null && data != null) {
                val json = try {
                    JSONObject(data)
                } catch (e: java.lang.Exception) {
                    appPreferencesViewStateViewModel.setViewState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
                    return@launch
                }
                val firstApp = json.optJSONArray("apps")?.optJSONObject(0)
                val jsonArrayLanguages = firstApp?.optJSONArray("languages")
                // An empty languages array becomes null, so a missing array and an empty one both
                // end in the generic error below.
                val languages = jsonArrayLanguages?.toStringList()?.takeIf { it.isNotEmpty() }

                if (languages != null) {
                    // With a single language there is nothing to choose, so installation starts
                    // directly.
                    if (languages.size == 1) {
                        fetchAndInstallApp(appid, languages[0])
                        return@launch
                    }

                    // Matching compares only the first two characters, ignoring case. For example,
                    // a saved "fr_BE" matches the offered "fr", and "fr" then replaces the saved
                    // value. When several languages match, the last one in the list wins. Values
                    // shorter than two characters never match.
                    var preferredLanguage: String = settings.getAppLanguage(appid)
                    var preferredIndex = -1
                    val languagesOptions = ArrayList<String?>()
                    for (language in languages) {
                        val locale = Locale(language)
                        val displayName = locale.getDisplayLanguage(locale)

                        // The label is the language's own name for itself, such as "Français" for
                        // "fr". Its position in languagesOptions is the same as in languages, so a
                        // dialog index maps straight back to a language code.
                        languagesOptions.add(displayName.capitalize())

                        if (preferredLanguage.length >= 2 && language.length >= 2 && language.substring(0, 2).equals(preferredLanguage.substring(0, 2), ignoreCase = true)) {
                            preferredIndex = languagesOptions.size - 1
                            preferredLanguage = language
                        }
                    }

                    // A matching language skips the dialog entirely, so the user is asked only
                    // when nothing matches the saved language.
                    if (preferredIndex != -1) {
                        fetchAndInstallApp(appid, preferredLanguage)
                        return@launch
                    }

                    val activity = this@SplashActivity
                    // Here preferredIndex is always -1, so the initial selection is index 0. The
                    // dialog cannot be cancelled, so leaving it only happens by picking a
                    // language, which starts fetchAndInstallApp with the matching code.
                    MaterialDialog.Builder(activity)
                        .title(getString(R.string.content_language))
                        .positiveText(android.R.string.ok)
                        .items(languagesOptions)
                        .itemsCallbackSingleChoice(if (preferredIndex == -1) 0 else preferredIndex) { dialog, view, which, text ->
                            fetchAndInstallApp(appid, languages[which])
                            true
                        }
                        .cancelable(false)
                        .show()
                    return@launch
                }

                appPreferencesViewStateViewModel.setViewState(
                    ViewState.Error(
                        Exception(),
                        getString(R.string.an_error_has_occurred),
                        getString(R.string.pleas_try_again_later)
                    )
                )
            } else {
                if (DimensionUtils.isOnline(this@SplashActivity)) {
                    appPreferencesViewStateViewModel.setViewState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
                } else {
                    appPreferencesViewStateViewModel.setViewState(ViewState.Error(Exception(), getString(R.string.no_wifi_no_mobile_title), getString(R.string.no_wifi_no_mobile_content)))
                }
            }
        }
    }

    /**
     * Loading and Error each toggle their own layout, and any other state hides both. A Loading
     * state with progress shows the determinate bar, while one without progress shows the
     * indeterminate spinner.
     */
    private fun renderState(state: ViewState) {
        if (state is ViewState.Loading) {
            binding.loadingMessage.text = state.message
            when {
                state.progress != null -> {
                    binding.progressBar.progress = state.progress
                    binding.progressBar.visibility = View.VISIBLE
                    binding.indeterminateProgress.visibility = View.GONE
                }
                else -> {
                    binding.progressBar.visibility = View.GONE
                    binding.indeterminateProgress.visibility = View.VISIBLE
                }
            }
            binding.loadingLayout.visibility = View.VISIBLE
        } else {
            binding.loadingLayout.visibility = View.GONE
        }

        if (state is ViewState.Error) {
            binding.errorTitle.text = state.title
            binding.errorMessage.text = state.message
            binding.errorLayout.visibility = View.VISIBLE
        } else {
            binding.errorLayout.visibility = View.GONE
        }
    }

    /**
     * Reads every element by index with getString, keeping the array's order.
     */
    private fun JSONArray.toStringList(): List<String> {
        val list = mutableListOf<String>()
        for (i in 0 until this.length()) {
            list.add(this.getString(i))
        }
        return list
    }

    /**
     * Called when the install task finishes. A reported success counts only if the stored
     * preference now has an update time above zero, and every other outcome becomes the generic
     * error.
     */
    override fun onUpdateStateChanged(appUpdateState: UpdateOutcome, appid: Long) {
        if (dao.realm.isClosed) {
            appPreferencesViewStateViewModel.setViewState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
            return
        }
        when (appUpdateState) {
            UpdateOutcome.SUCCESS_DOWNLOAD -> {
                // Refreshes the realm so this thread sees the preference written by the install
                // task before it is queried.
                dao.realm.refresh()
                val savedPref: AppPreference? = RealmQueries.appPreferenceQuery(dao.realm, appid).findFirst()
                if (savedPref != null && savedPref.updateTime > 0L) {
                    startApp()
                } else {
                    appPreferencesViewStateViewModel.setViewState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
                }
            }

            else -> {
                appPreferencesViewStateViewModel.setViewState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
            }
        }
    }

    /**
     * The error code is not used, so every failure shows the same generic retry message.
     */
    override fun onUpdateFailed(errorCode: Long, appid: Long) {
        appPreferencesViewStateViewModel.setViewState(ViewState.Error(Exception(), getString(R.string.an_error_has_occurred), getString(R.string.pleas_try_again_later)))
    }
}
