/*
 * Sets up the libraries and settings once per process, then holds what outlives any one activity:
 * the preferences, the current install task and the reminder ids. Realm must be initialised before
 * Realm.getDefaultInstance is first called, and the lazy graph waits for that first call.
 */
package com.mirivia.app720

import android.app.Application
import android.os.AsyncTask
import app.res.AppPreferences
import com.facebook.drawee.backends.pipeline.Fresco
import com.mirivia.lessines.R
import com.onesignal.OneSignal
import database.AddressSaver
import io.realm.Realm

class MyApplication : Application() {
    lateinit var appPreferences: AppPreferences
    val taskHolder = TaskHolder()
    /**
     * Lazy because appPreferences is only set in onCreate; touching it earlier throws.
     */
    val alarmStore by lazy { AlarmStore(appPreferences) }

    /**
     * The Realm opened here is tied to the thread that first calls appGraph.
     */
    private val graph by lazy { AddressSaver(Realm.getDefaultInstance()) }

    /** The app-wide data access, on the main thread's Realm. */
    fun appGraph(): AddressSaver = graph

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        Fresco.initialize(this)
        appPreferences = AppPreferences(this)
        // A session is the app's run: ads seen in the previous one may show again.
        appPreferences.clearSeenAds()
        OneSignal.initWithContext(this)
        OneSignal.setAppId(getString(R.string.onesignal_app_id))
    }

    /** The install or update task running now, if any: one at a time. */
    class TaskHolder {
        var task: AsyncTask<*, *, *>? = null
    }

    /** The ids of the favourite reminders scheduled now, kept in the settings to cancel them later. */
    class AlarmStore(private val settings: AppPreferences) {
        /**
         * Not cached: every read and write goes through the settings.
         */
        var ids: List<Int>
            get() = settings.getFavoritesSheetsIds()
            set(value) = settings.setFavoritesSheetsIds(value)
    }
}
