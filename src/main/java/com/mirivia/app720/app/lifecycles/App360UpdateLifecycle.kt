package com.mirivia.app720.app.lifecycles

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import app.api.AppApi

import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R

import ff.a_2

import fragments.OrderFragment

import app.helpers.OneSignalHelper

import io.realm.ObjectChangeSet

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import models.AppPreference

import o1.b_2
import o1.f_2

import org.json.JSONException
import org.json.JSONObject

import queries.DownloadQueries
import queries.RealmQueries

import services.CheckoutService

import tasks.DownloadTask

import v6.s_2

import z6.c

class App360UpdateLifecycle(val activity: AppActivity) : LifecycleObserver {

   companion object {
      private const val updateIntervalMs = 90000L
   }

   private var timer: Timer? = null
   private var timerTask: TimerTask? = null
   private var checkRequest: s_2? = null
   private var updateRequest: s_2? = null
   private var downloadTask: DownloadTask? = null
   private var isStarted = false
   private var preferences: AppPreference? = null
   var allowUpdate = true

   private fun checkForAppUpdate(establishmentId: Long, domainVersion: Long, lang: String, isUpdateRequired: Boolean, establishmentName: String) {
      a_2.a("App360").a("checkForAppUpdate - appId: $establishmentId, updateTimeInSeconds: $domainVersion, lang=$lang")
      checkRequest = AppApi.instance.checkUpdate(establishmentId.toString(), domainVersion.toString(), "riverton").d { _, _, result ->
         val data = result.a()
         val err = result.b()

         // A blank body counts as a failure, just like an error.
         if (err != null || data == null || data.isBlank()) {
            if (err != null) {
               // Prefer the error's text, then the exception message, then the value from g().
               a_2.a("App360").b("checkForAppUpdate - " + (err.d().f().takeIf { !it.isBlank() } ?: err.message ?: err.d().g().toString()))
            }
            else {
               a_2.a("App360").b("checkForAppUpdate - request failed")
            }

            return@d
         }

         // A response can arrive after ON_STOP. Once isStarted is false, the result is dropped.
         if (!isStarted) {
            a_2.a("App360").b("checkForAppUpdate - activity not active")
            return@d
         }

         var updateAvailable: Boolean? = null
         var appUpdateOutdated: Boolean? = null
         try {
            val json = JSONObject(data)
            updateAvailable = json.getJSONObject("response").getBoolean("update")
            // optLong gives 0 when the field is absent, and 0 never exceeds 676, so a missing
            // field never triggers the store dialog.
            appUpdateOutdated = json.getJSONObject("response").optLong("android_version_code") > 676L
         } catch (e: JSONException) {
            a_2.a("App360").b(e.message ?: "")
         }

         // If parsing threw, both flags stay null. No update is started and no dialog is shown.
         if (updateAvailable != null) {
            if (updateAvailable) {
               a_2.a("App360").a("checkForAppUpdate - update available")
               if (allowUpdate) {
                  a_2.a("App360").a("checkForAppUpdate - update available && allow updateApp")
                  updateRequest = activity.updateApp(establishmentId, domainVersion, lang, isUpdateRequired, establishmentName) {
                     // Nothing
                  }
               }
               else {
                  a_2.a("App360").a("checkForAppUpdate - update available but disallow updateApp")
               }
            }
            else {
               a_2.a("App360").a("checkForAppUpdate - update not available")
               // Pending downloads resume only when the server reports no update.
               resumeDownloads()
            }

             if (appUpdateOutdated == true) {
                // The dialog is shown at most once per 86,400,000 ms (24 h). It is marked as shown
                // before it opens, so later timer ticks within that window skip it.
                if (Calendar.getInstance().timeInMillis > activity.settings.playStoreDialogShownAt + 24*3600*1000) {
                   activity.settings.markPlayStoreDialogShown()

                   f_2.e_2(activity)
                      .C(R.string.new_app_playstore_dialog_title)
                      .f(activity.getString(R.string.new_app_playstore_dialog_content, "Riverton"))
                      .q(R.string.new_app_playstore_dialog_negative_text)
                      .x(R.string.new_app_playstore_dialog_positive_text)
                      .w { dialog, action -> openPlayStore(this@App360UpdateLifecycle, dialog, action) }
                      .b(false)
                      .B()
                }
             }
         }
      }
   }

   private fun openPlayStore(lifecycle: App360UpdateLifecycle, materialDialog: f_2, dialogAction: b_2) {
      val packageName = lifecycle.activity.packageName
      try {
         lifecycle.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
      } catch (e: ActivityNotFoundException) {
         // Fall back to the web listing when no installed app handles the market scheme.
         lifecycle.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
      }
   }

   fun cancelPendingWork() {
      checkRequest?.c()
      updateRequest?.c()
      downloadTask?.cancel(false)
      downloadTask?.executor?.shutdownNow()
   }

   fun refreshUpdateCheck() {
      // Cancel in-flight requests so a stale response cannot act after the new check starts.
      checkRequest?.c()
      updateRequest?.c()
      activity.app.realm.n0()
      val preferences = activity.getAppPreferences()
      // The update is required when updateTime is still 0 or a pending link is waiting.
      checkForAppUpdate(preferences.id, preferences.updateTime, activity.settings.getLanguage(preferences.id), preferences.updateTime == 0L || activity.pendingLink != null, preferences.name)
   }

   private fun onPreferencesUpdated(lifecycle: App360UpdateLifecycle, newAppPreferences: AppPreference, changeSet: ObjectChangeSet?) {
      if (!newAppPreferences.Ta()) {
         throw IllegalStateException(AppActivity.invalidPreferencesMessage())
      }

      val notificationKey = newAppPreferences.notificationKey
      val id = newAppPreferences.id

      OneSignalHelper.updateAppData(id, notificationKey, "riverton")

      activity.setAppPreferences(newAppPreferences)
      activity.menuEstablishment.title = newAppPreferences.name
      // The language menu is shown only when there is more than one language to choose from.
      activity.menuItemLang.isVisible = newAppPreferences.languages.size > 1

      // A null change set counts as a full change. The theme is applied, but the login check below
      // runs only for an actual field change.
      if (changeSet == null || changeSet.isFieldChanged("headerStyle")) {
         activity.applyThemeColors(newAppPreferences)
      }

      if (changeSet != null && changeSet.isFieldChanged("userConnectionRequired")) {
         val frgOrder = activity.x().h0(R.id.fragment_container)
         if (frgOrder is OrderFragment) {
            activity.onBackStackChanged()
         }

         if (newAppPreferences.userConnectionRequired && activity.app.sessionManager.session.user == null) {
            CheckoutService.requireLogin(activity)
         }
      }
   }

   /**
    * A cancelled Timer cannot be rescheduled, so startTimer always builds a new one.
    */
   fun stopTimer() {
      timer?.cancel()
      timer?.purge()
   }

   fun resumeDownloads() {
      if (isStarted) {
         // Cancel any running task first so that a new one does not run alongside it.
         downloadTask?.cancel(false)
         val downloadManager = DownloadQueries.pendingDownloads(activity.app.realm)
         val remainingDownloads = downloadManager.g()
         a_2.a("remaining downloads").a(remainingDownloads.toString())
         // When nothing is pending, no task starts and downloadTask keeps its previous reference.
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
      preferences?.Va()
      val newPreferences = RealmQueries.queryAppPreferences(activity.app.realm).y()
      newPreferences.Ma { newAppPreferences, changeSet -> onPreferencesUpdated(this, newAppPreferences, changeSet) }
      preferences = newPreferences

      if (allowUpdate) {
         startTimer()
      }
   }

   @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
   fun stop() {
      isStarted = false
      preferences?.Va()
      stopTimer()
      cancelPendingWork()
   }

   fun startTimer() {
      timerTask = object : TimerTask() {
         override fun run() {
            activity.runOnUiThread {
               // refreshUpdateCheck uses the realm, so ticks that land after it closes are
               // skipped.
               if (!activity.app.realm.isClosed) {
                  refreshUpdateCheck()
               }
            }
         }
      }

      val timer = Timer()
      // A delay of 0 runs the first check at once, then every 90 s. The Timer thread hands the
      // work to the UI thread.
      timer.schedule(timerTask, 0, updateIntervalMs)
      this.timer = timer
   }
}
