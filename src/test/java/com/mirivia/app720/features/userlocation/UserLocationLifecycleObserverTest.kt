/*
 * Follows AppActivity's location observer from the permission request through fixes, a provider
 * change and the stop. Starts are counted from the LocationTracker log, fixes are fed straight to
 * updateLocation, and the outcome is read from the activity's location view model. Each step
 * therefore shows whether the observer passed a fix on or restarted updates.
 */
package com.mirivia.app720.features.userlocation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.mirivia.app720.TestApp
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import requests.RequestCode

@RunWith(RobolectricTestRunner::class)
class UserLocationLifecycleObserverTest {
    @get:Rule
    val rule = TestApp.ServerRule()
    private val server get() = rule.server

    /**
     * Each start of location updates writes one startLocationUpdates line under the
     * LocationTracker tag.
     */
    private fun starts() = ShadowLog.getLogsForTag("LocationTracker").count { it.msg == "startLocationUpdates" }

    /**
     * The fixes differ only in latitude, so the distance between two of them comes from latitude
     * alone.
     */
    private fun at(latitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        longitude = 3.8358
    }

    @Test
    fun theLocationIsFollowedWhileTheAppIsShownOnceAllowed() {
        val intent = TestApp.launchUntilStarted(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
        val controller = Robolectric.buildActivity(AppActivity::class.java, intent).setup()
        val activity = controller.get()
        val observer = activity.userLocationObserver
        // The start asks for the location permission; the user grants it in the system's dialog.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The permission dialog is started for a result, so it shows up as the next started
        // activity, and no updates start before the answer.
        assertEquals(RequestCode.LOCATION_PERMISSION.code, request.requestCode)
        assertEquals(0, starts())
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The grant is both set on the shadow application and delivered as the dialog's result;
        // only then do updates start.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED)))
        assertEquals(1, starts())

        // Fixes reach the screens' view model when they are 1 m or more from the last one (1e-5° ≈ 1.1 m).
        val first = at(50.71180)
        observer.updateLocation(first)
        // This fix is 5e-6° ≈ 0.55 m from the first, under the 1 m step, so the first fix stays
        // the value.
        observer.updateLocation(at(50.711805))
        assertSame(first, activity.locationViewModel.location.value)
        val second = at(50.71181)
        // This fix is 1e-5° ≈ 1.1 m from the first, so it is passed on.
        observer.updateLocation(second)
        assertSame(second, activity.locationViewModel.location.value)
        // A null fix clears the value.
        observer.updateLocation(null)
        assertEquals(null, activity.locationViewModel.location.value)

        // Location turned back on restarts the updates.
        shadowOf(activity.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // A providers-changed broadcast with location on counts as a second start.
        activity.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        TestApp.waitUntil { true }
        assertEquals(2, starts())

        // Once stopped, neither fixes nor provider changes are taken.
        controller.pause().stop()
        // A fix that is taken would replace the null value, so the null read below shows this one
        // is ignored after the stop.
        observer.updateLocation(first)
        activity.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        TestApp.waitUntil { true }
        assertEquals(null, activity.locationViewModel.location.value)
        assertEquals(2, starts())
        controller.destroy()
    }
}
