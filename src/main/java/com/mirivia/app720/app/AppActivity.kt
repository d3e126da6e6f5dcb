/*
 * Hosts one fragment at a time under a title bar that follows the back stack, and ties in what
 * lives as long as the screen: the update lifecycle, user location, geofences and favourite
 * reminders. onCreate loads the app's preference record, which titles, the language menu,
 * notifications and updates all read afterwards. Notification intents reach the same handler at
 * creation and through onNewIntent. The language menu ends in updateApp, which fetches the
 * server's changes and starts an install task whose end comes back through onUpdateStateChanged.
 */
package com.mirivia.app720.app

import android.Manifest
import android.os.AsyncTask
import android.os.Bundle
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.api.AppApi
import app.geofence.GeofenceManager
import app.geofence.GeofenceManagerFactory
import app.helpers.NotificationHelper
import app.res.UpdateOutcome
import app.payment.ScheduleCartFragment
import app.res.ViewIds
import app.ui.TitledFragment
import base.BaseActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.mirivia.app720.app.lifecycles.App360UpdateLifecycle
import com.mirivia.app720.features.userlocation.UserLocationLifecycleObserver
import com.mirivia.lessines.R
import common.AppConstants
import extensions.hasLocationPermission
import io.realm.OrderedCollectionChangeSet
import io.realm.RealmResults
import kotlinx.coroutines.Job
import logging.Logger
import model.AppPreference
import model.FavoriteEntity
import notifications.NotificationFactory
import services.CheckoutService
import queries.RealmQueries
import requests.RequestCode
import task.AppInstallTask
import theme.ThemeColors
import viewmodel.PreferencesViewModel
import viewmodels.LocationViewModel
import wall.WallFragment
import java.util.Locale
import java.text.DateFormat

/**
 * The installed app's main screen: a title bar over one fragment at a time, the wall first.
 */
class AppActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    /**
     * The app's preference record, a live Realm object usable only while the dao's Realm is open.
     */
    lateinit var appPreferences: AppPreference
    /** The app's name; the language menu shows when the app has several languages. */
    lateinit var menuEstablishment: MenuItem
    lateinit var menuItemLang: MenuItem
    var app360UpdateLifecycle: App360UpdateLifecycle? = null
    /** A link waiting to be opened: the next update check then asks for the whole content. */
    var pendingLink: String? = null
    val dateFormatLong: DateFormat = DateFormat.getDateInstance(DateFormat.LONG)
    /**
     * Created on first use; the ViewModelProvider keeps the same instance across recreation.
     */
    val locationViewModel: LocationViewModel by lazy { ViewModelProvider(this)[LocationViewModel::class.java] }
    /**
     * Filled by findCachedView and never cleared, so found views stay held for the activity's
     * life.
     */
    private val viewCache = mutableMapOf<Int, View>()
    lateinit var userLocationObserver: UserLocationLifecycleObserver
    lateinit var geofenceManager: GeofenceManager
    /**
     * Kept in a field so the async results, and with them the change listener, stay referenced.
     */
    private lateinit var favorites: RealmResults<FavoriteEntity>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws when no preference record exists, so this screen needs an installed app.
        appPreferences = RealmQueries.appPreferenceQuery(dao.realm).findFirst()!!
        setContentView(R.layout.activity_app)
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        toolbar.inflateMenu(R.menu.app_menu)
        menuEstablishment = toolbar.menu.findItem(ViewIds.menuEstablishment)
        menuItemLang = toolbar.menu.findItem(ViewIds.menuItemLang)
        // Each handler returns true, so a click on either item counts as handled; any other item
        // reports false.
        toolbar.setOnMenuItemClickListener { item -> (item == menuItemLang && chooseLanguage()) || (item == menuEstablishment && showSalesHours()) }
        app360UpdateLifecycle = App360UpdateLifecycle(this).also { lifecycle.addObserver(it) }
        supportFragmentManager.addOnBackStackChangedListener(this)
        // Only on a fresh start: after recreation the fragment manager restores the screens, and
        // the notification was already handled.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(ViewIds.fragment_container, WallFragment()).commit()
            openNotificationAction(intent)
        }
        // Called directly because the listener only fires on later changes, so the bar gets its
        // title now, also after recreation.
        onBackStackChanged()
        userLocationObserver = UserLocationLifecycleObserver(this)
        lifecycle.addObserver(userLocationObserver)
        // A ViewModel too, so it survives recreation; the factory gives it the application
        // context.
        geofenceManager = ViewModelProvider(this, GeofenceManagerFactory(applicationContext))[GeofenceManager::class.java]
        // The reminders are scheduled once the favourites are loaded, then again at each change.
        favorites = dao.favoriteDao.whereAppId(appPreferences.id).findAllAsync()
        favorites.addChangeListener { _: RealmResults<FavoriteEntity>, _: OrderedCollectionChangeSet ->
            NotificationHelper.rescheduleFavorites(this, dao)
        }
        // Asked at every creation while missing; the answer arrives in onRequestPermissionsResult.
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), RequestCode.LOCATION_PERMISSION.code)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        userLocationObserver.onPermissionResult(requestCode, permissions, grantResults)
        // Geofences are registered again whatever the answer, as only the request code is checked.
        if (requestCode == RequestCode.LOCATION_PERMISSION.code) geofenceManager.reregisterGeofences()
    }

    /** An update installed by updateApp may move the favourites' dates: their reminders follow. */
    override fun onUpdateStateChanged(appUpdateState: UpdateOutcome, appid: Long) {
        // Both arguments are ignored: every favourite is rescheduled.
        NotificationHelper.rescheduleFavorites(this, dao)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openNotificationAction(intent)
    }

    /** A notification's action (NotificationFactory): the sheet of its id, else the page of its link. */
    private fun openNotificationAction(intent: Intent) {
        val actionId = intent.getStringExtra(NotificationFactory.actionIdExtra)
        val actionUrl = intent.getStringExtra(NotificationFactory.actionUrlExtra)
        when {
            // The id wins when both extras are set; with neither, nothing opens.
            !actionId.isNullOrEmpty() -> CheckoutService.openSheet(this, actionId, null)
            !actionUrl.isNullOrEmpty() -> CheckoutService.openUrl(this, actionUrl, appPreferences.name, false, false, true)
        }
    }

    /** Shows a screen over the current one; back returns to it. */
    fun show(fragment: Fragment) {
        // Each call adds a back-stack entry, which fires onBackStackChanged and retitles the bar.
        supportFragmentManager.beginTransaction().replace(ViewIds.fragment_container, fragment).addToBackStack(null).commit()
    }

    /** findViewById, kept once found. */
    fun findCachedView(id: Int): View? = viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

    /**
     * Fetches what changed in the app since updateTime (all of it for 0) and installs it with the
     * install task, as the splash screen installs the app; a required update counts as asked for
     * by the user. Nothing is installed while another install runs. onDone runs once the answer
     * is handled.
     */
    fun updateApp(appId: Long, updateTime: Long, lang: String, isUpdateRequired: Boolean, name: String, onDone: () -> Unit): CancellableRequest {
        // Seconds since the epoch minus one, taken before the request and passed to the install
        // task: 12,345,678 ms gives 12,344.
        val timestamp = System.currentTimeMillis() / 1000 - 1
        return AppApi.fetchAppInfo(
            appId = appId.toString(),
            updateTimeInSeconds = updateTime.toString(),
            lang = lang,
            width = resources.displayMetrics.widthPixels.toString(),
            userId = dao.addressDao.whereAppId(appId).findFirst()?.id?.toString(),
            orderHistory = true,
            externalDb = AppConstants.PLATFORM,
            installDate = settings.getInstallDate(appId).toString()
        ).responseString { _, _, result ->
            val data = result.component1()
            // The answer is dropped when the request failed, the activity is destroyed or another
            // install is running; onDone still runs in every case.
            if (data != null && !isDestroyed && taskHolder.task?.status != AsyncTask.Status.RUNNING) {
                Logger.tag("AppActivity").log("updateApp - installing the changes of $name")
                val task = AppInstallTask(this, this, appId, settings, isUpdateRequired, data, updateTime, lang, timestamp, false, PreferencesViewModel(Job()))
                task.execute()
                // Stored so the next answer sees this task RUNNING and installs nothing.
                taskHolder.task = task
            }
            onDone()
        }
    }

    /** The title bar and the status bar take the app's colour. */
    fun applyThemeColors(prefs: AppPreference) {
        val color = ThemeColors.accentColor(prefs)
        findViewById<View>(ViewIds.toolbar).setBackgroundColor(color)
        window.statusBarColor = color
    }

    /** The establishment's sales hours. */
    private fun showSalesHours(): Boolean {
        // Always true, so the menu click counts as handled.
        ScheduleCartFragment().show(supportFragmentManager, ScheduleCartFragment.getTag())
        return true
    }

    /** The app's whole content is fetched in the chosen language; installing it keeps the language. */
    private fun chooseLanguage(): Boolean {
        val preferences = appPreferences
        // Language codes; the dialog shows each as its name in the device's language, and which
        // indexes back into this list.
        val languages = preferences.languages.toList()
        MaterialDialog.Builder(this)
            .title(R.string.content_language)
            .items(languages.map { Locale(it).displayLanguage })
            .itemsCallbackSingleChoice(languages.indexOf(preferences.language)) { _, _, which, _ ->
                updateApp(preferences.id, 0, languages[which], true, preferences.name) {}
                // Returning true accepts the pick; even the current language picked again
                // refetches the whole content.
                true
            }
            .show()
        return true
    }

    fun isShowingFragment(fragment: Fragment): Boolean =
        supportFragmentManager.findFragmentById(ViewIds.fragment_container) == fragment

    override fun onBackStackChanged() {
        // A TitledFragment's own title comes first, even on the wall. The app name only fills in
        // for the wall or an empty container, and any other screen returns before the bar is
        // touched.
        val fragment = supportFragmentManager.findFragmentById(ViewIds.fragment_container)
        // Other screens title the bar themselves when they resume.
        val title = (fragment as? TitledFragment)?.getTitle() ?: appPreferences.name.takeIf { fragment == null || fragment is WallFragment } ?: return
        findViewById<TextView>(ViewIds.textViewTitle).text = title
    }

    companion object {
        fun invalidPreferencesMessage() = "The installed app's preference is no longer valid"
    }
}
