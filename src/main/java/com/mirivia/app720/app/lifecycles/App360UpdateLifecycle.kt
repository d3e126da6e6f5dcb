/*
 * Keeps the app current while the activity is visible, by polling the server for an update every
 * 90 seconds and by reacting to changes in the stored app preferences. On start, it attaches a
 * Realm change listener to the preferences object. That listener pushes the name, theme, language
 * menu and login requirement into the activity. When updates are allowed, start also begins a
 * Timer whose task switches to the UI thread and calls refreshUpdateCheck. The check either
 * fetches the update through the activity or resumes pending downloads, and may prompt to open the
 * store listing. On stop, the listener, timer, requests and downloads are all dropped, and
 * isStarted gates any late responses.
 */
package com.mirivia.app720.app.lifecycles

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.text.format.DateUtils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import app.api.AppApi

import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R

import logging.Logger

import fragments.OrderFragment

import app.helpers.OneSignalHelper

import io.realm.ObjectChangeSet

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import model.AppPreference

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import org.json.JSONException
import org.json.JSONObject

import queries.DownloadQueries
import queries.RealmQueries

import services.CheckoutService

import tasks.DownloadTask

import com.github.kittinunf.fuel.core.requests.CancellableRequest


class App360UpdateLifecycle(val activity: AppActivity) : LifecycleObserver {

   companion object {
      /**
       * Timer period: 90000 ms is 90 seconds, and the first run is scheduled with no delay.
       */
      private const val updateIntervalMs = 90000L
   }

   private var timer: Timer? = null
   private var timerTask: TimerTask? = null
   private var checkRequest: CancellableRequest? = null
   private var updateRequest: CancellableRequest? = null
   private var downloadTask: DownloadTask? = null
   private var isStarted = false
   private var preferences: AppPreference? = null
   /**
    * Read at start, where the timer only starts if it is true, and again each time a check
    * response arrives.
    */
   var allowUpdate = true

   private fun checkForAppUpdate(establishmentId: Long, updateTime: Long, lang: String, isUpdateRequired: Boolean, establishmentName: String) {
      Logger.tag("App360").log("checkForAppUpdate - appId: $establishmentId, updateTimeInSeconds: $updateTime, lang=$lang")
      checkRequest = AppApi.checkUpdate(establishmentId.toString(), updateTime.toString(), "riverton").responseString { _, _, result ->
         val data = result.component1()
         val err = result.component2()

         // A blank body counts as a failure, so nothing further happens and downloads are not
         // resumed.
         if (err != null || data == null || data.isBlank()) {
            if (err != null) {
               // Prefer the error's text, then the exception message, then the HTTP status code.
               Logger.tag("App360").error("checkForAppUpdate - " + (err.response.responseMessage.takeIf { !it.isBlank() } ?: err.message ?: err.response.statusCode.toString()))
            }
            else {
               Logger.tag("App360").error("checkForAppUpdate - request failed")
            }

            return@responseString
         }

         // The response can arrive after stop; once isStarted is false, the result is dropped.
         if (!isStarted) {
            Logger.tag("App360").error("checkForAppUpdate - activity not active")
            return@responseString
         }

         // Nullable so that a JSON parse failure leaves updateAvailable null, which skips the
         // update, the download resume and the dialog.
         var updateAvailable: Boolean? = null
         var appUpdateOutdated: Boolean? = null
         try {
            val json = JSONObject(data)
            updateAvailable = json.getJSONObject("response").getBoolean("update")
            // optLong yields 0 when the field is missing, so a response without it never counts as
            // outdated.
            appUpdateOutdated = json.getJSONObject("response").optLong("android_version_code") > 676L
         } catch (e: JSONException) {
            Logger.tag("App360").error(e.message ?: "")
         }

         if (updateAvailable != null) {
            if (updateAvailable) {
               Logger.tag("App360").log("checkForAppUpdate - update available")
               if (allowUpdate) {
                  Logger.tag("App360").log("checkForAppUpdate - update available && allow updateApp")
                  updateRequest = activity.updateApp(establishmentId, updateTime, lang, isUpdateRequired, establishmentName) {
                     // Nothing
                  }
               }
               else {
                  Logger.tag("App360").log("checkForAppUpdate - update available but disallow updateApp")
               }
            }
            else {
               Logger.tag("App360").log("checkForAppUpdate - update not available")
               // Downloads are resumed only when no update is being fetched.
               resumeDownloads()
            }

             if (appUpdateOutdated == true) {
                // Limits the prompt to once per day: if it was last shown at T, a check at T+23h
                // is skipped and one at T+25h shows it. The time is saved before showing, so
                // dismissing it does not bring it back sooner.
                if (Calendar.getInstance().timeInMillis > activity.settings.getLastNewAppVersionDialogOpened() + DateUtils.DAY_IN_MILLIS) {
                   activity.settings.setLastNewAppVersionDialogOpened()

                   // Not cancelable, so the user must press one of the two buttons; only the
                   // positive one has a handler.
                   MaterialDialog.Builder(activity)
                      .title(R.string.new_app_playstore_dialog_title)
                      .content(activity.getString(R.string.new_app_playstore_dialog_content, "Riverton"))
                      .negativeText(R.string.new_app_playstore_dialog_negative_text)
                      .positiveText(R.string.new_app_playstore_dialog_positive_text)
                      .onPositive { dialog, action -> openPlayStore(this@App360UpdateLifecycle, dialog, action) }
                      .cancelable(false)
                      .show()
                }
             }
         }
      }
   }

   /**
    * Tries the market: scheme first and falls back to the https listing when no installed app
    * handles it.
    */
   private fun openPlayStore(lifecycle: App360UpdateLifecycle, materialDialog: MaterialDialog, dialogAction: DialogAction) {
      val packageName = lifecycle.activity.packageName
      try {
         lifecycle.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
      } catch (e: ActivityNotFoundException) {
         lifecycle.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
      }
   }

   fun cancelPendingWork() {
      checkRequest?.cancel()
      updateRequest?.cancel()
      // Passing false lets a running download continue rather than interrupting its thread.
      downloadTask?.cancel(false)
      downloadTask?.executor?.shutdownNow()
   }

   fun refreshUpdateCheck() {
      // An update still being fetched is left to finish; the check waits for a later call.
      if (updateRequest?.isDone == false) return
      // Cancelling the previous check keeps only one check in flight.
      checkRequest?.cancel()
      updateRequest?.cancel()
      // Refreshing Realm makes the preferences read below reflect the latest writes.
      activity.dao.realm.refresh()
      val preferences = activity.appPreferences
      // An update is treated as required when updateTime is 0, meaning no update has been recorded
      // yet, or when a pending link is waiting.
      checkForAppUpdate(preferences.id, preferences.updateTime, activity.settings.getAppLanguage(preferences.id), preferences.updateTime == 0L || activity.pendingLink != null, preferences.name)
   }

   /**
    * Realm passes a null changeSet on the first delivery of the async result. The theme is
    * therefore applied on first load, while the login-related steps run only when that field
    * actually changes.
    */
   private fun onPreferencesUpdated(lifecycle: App360UpdateLifecycle, newAppPreferences: AppPreference, changeSet: ObjectChangeSet?) {
      if (!newAppPreferences.isValid) {
         throw IllegalStateException(AppActivity.invalidPreferencesMessage())
      }

      val notificationKey = newAppPreferences.notificationKey
      val id = newAppPreferences.id

      OneSignalHelper.updateAppData(id, notificationKey, "riverton")

      activity.appPreferences = newAppPreferences
      activity.menuEstablishment.title = newAppPreferences.name
      activity.menuItemLang.isVisible = newAppPreferences.languages.size > 1

      if (changeSet == null || changeSet.isFieldChanged("headerStyle")) {
         activity.applyThemeColors(newAppPreferences)
      }

      // When the login requirement changes, an open OrderFragment is refreshed through
      // onBackStackChanged, and a user without a session is sent to login.
      if (changeSet != null && changeSet.isFieldChanged("userConnectionRequired")) {
         val currentFragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
         if (currentFragment is OrderFragment) {
            activity.onBackStackChanged()
         }

         if (newAppPreferences.userConnectionRequired && activity.dao.session.user == null) {
            CheckoutService.showLogin(activity)
         }
      }
   }

   fun stopTimer() {
      // A cancelled Timer cannot be rescheduled, so startTimer always creates a new one; purge
      // drops the cancelled task from its queue.
      timer?.cancel()
      timer?.purge()
   }

   fun resumeDownloads() {
      if (isStarted) {
         // A task still running carries on, so that a new one does not run alongside it.
         if (downloadTask?.status == AsyncTask.Status.RUNNING) return
         val pendingDownloads = DownloadQueries.pendingDownloads(activity.dao.realm)
         val remainingDownloads = pendingDownloads.count()
         Logger.tag("remaining downloads").log(remainingDownloads.toString())
         if (remainingDownloads > 0) {
            val task = DownloadTask(activity)
            task.execute()
            downloadTask = task
         }
      }
   }

   @OnLifecycleEvent(Lifecycle.Event.ON_START)
   fun start() {
      isStarted = true
      // Removing the listeners from the previous object keeps repeated starts from stacking
      // listeners.
      preferences?.removeAllChangeListeners()
      // findFirstAsync returns immediately, and the listener fires once the query has loaded.
      val newPreferences = RealmQueries.appPreferenceQuery(activity.dao.realm).findFirstAsync()
      newPreferences.addChangeListener { newAppPreferences: AppPreference, changeSet: ObjectChangeSet? -> onPreferencesUpdated(this, newAppPreferences, changeSet) }
      preferences = newPreferences

      if (allowUpdate) {
         startTimer()
      }
   }

   @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
   fun stop() {
      // Cleared first, so that responses still arriving see the stopped state.
      isStarted = false
      preferences?.removeAllChangeListeners()
      stopTimer()
      cancelPendingWork()
   }

   fun startTimer() {
      timerTask = object : TimerTask() {
         override fun run() {
            // TimerTask runs on the Timer's own thread, so the check is posted to the UI thread.
            // It is skipped there if the activity's Realm has already been closed.
            activity.runOnUiThread {
               if (!activity.dao.realm.isClosed) {
                  refreshUpdateCheck()
               }
            }
         }
      }

      val timer = Timer()
      timer.schedule(timerTask, 0, updateIntervalMs)
      this.timer = timer
   }
}
