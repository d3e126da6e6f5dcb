/*
 * Hands every broadcast intent straight to GeofenceTransitionsJobIntentService so it is handled on
 * a background job.
 */
package com.mirivia.app720.app.features.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        GeofenceTransitionsJobIntentService.enqueueWork(context, intent)
    }
}
