/*
 * Tracks the device location while an activity is started and publishes it to the activity's
 * LocationViewModel. start and stop toggle the shared started flag, the provider-change receiver
 * and the updates. Each start of updates issues one high-accuracy current-location request plus
 * periodic low-power updates, and both paths feed updateLocation. Updates also restart after a
 * granted permission or a provider change that leaves location enabled.
 */
package com.mirivia.app720.features.userlocation

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource

import extensions.hasLocationPermission
import extensions.isLocationEnabled

import logging.Logger

import requests.RequestCode

import viewmodels.LocationViewModel

class UserLocationLifecycleObserver(
        val activity: AppCompatActivity)
    : LifecycleObserver {

    companion object {
        private const val TAG = "LocationTracker"

        /**
         * Periodic requests run every 30 s, no faster than every 10 s, at low-power priority; all
         * observers share this one instance.
         */
        private val locationRequest = LocationRequest.create().apply {
            interval = 30000
            fastestInterval = 10000
            priority = LocationRequest.PRIORITY_LOW_POWER
        }
    }

    private val viewModel = ViewModelProvider(activity).get(LocationViewModel::class.java)
    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
    private var started: Boolean = false
    /**
     * Token of the latest one-shot high-accuracy request, kept so a newer request or stop() can
     * cancel it.
     */
    private var pendingTask: CancellationTokenSource? = null

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Runs only between start() and stop(). Permission is checked only from Android M on,
        // because earlier versions grant it at install; this check is why MissingPermission is
        // suppressed.
        if (started && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.hasLocationPermission())) {
            Logger.tag(TAG).log("startLocationUpdates")
            // Cancels the previous one-shot request before issuing a new one.
            pendingTask?.cancel()
            CancellationTokenSource().let {
                fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, it.token)
                    .addOnSuccessListener { location ->
                        Logger.tag(TAG).log("accurate location: ${location?.toString()}")
                        updateLocation(location)
                    }
                pendingTask = it
            }
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
        }
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let { updateLocation(it) }
        }
    }

    private fun stopLocationUpdates() {
        Logger.tag(TAG).log("stopLocationUpdates")
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    fun updateLocation(location: Location?) {
        // Drops results that arrive after stop().
        if (!started) return
        val l = viewModel.location.value
        if (location != null) {
            l?.let {
                // Skips moves under 1 metre: a fix 0.6 m from the stored one is ignored, while one
                // 1.0 m away replaces it.
                if (it.distanceTo(location) >= 1) {
                    viewModel.setLocation(location)
                }
            } ?: viewModel.setLocation(location)
        } else {
            // A null location clears the stored value only when one is set, so an already-null
            // value is not set again.
            l?.let { viewModel.setLocation(null) }
        }
    }

    fun onPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Starts only for the location request code and only when the first result is a grant; an
        // empty result array starts nothing.
        if (requestCode == RequestCode.LOCATION_PERMISSION.code && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates()
        }
    }

    private val providerReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == LocationManager.PROVIDERS_CHANGED_ACTION &&
                activity.isLocationEnabled()) {
                startLocationUpdates()
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        // Must be set before startLocationUpdates, which does nothing while started is false.
        started = true
        activity.registerReceiver(providerReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        startLocationUpdates()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        // Cleared first so that updateLocation ignores any result still in flight.
        started = false
        activity.unregisterReceiver(providerReceiver)
        stopLocationUpdates()
        pendingTask?.cancel()
    }
}
