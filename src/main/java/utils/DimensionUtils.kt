/*
 * Context-based helpers that convert dp to pixels, read the screen width, show a long toast, check
 * connectivity and camera permissions, and register notification channels. Each call reads
 * resources or system services from the context it is given, and the object keeps no state between
 * calls.
 */
package utils

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.util.TypedValue
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import base.BaseActivity
import android.widget.Toast

object DimensionUtils {
    /**
     * The result is truncated by toInt, not rounded. At density 1.5, 8dp gives 12px and 0.5dp
     * gives 0.75, which becomes 0.
     */
    fun dpToPx(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    fun screenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun showMessage(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // If there is no active network, activeNetworkInfo is null, and comparing with true turns
        // that null into false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun hasCameraPermissions(context: Context): Boolean = BaseActivity.cameraPermissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /** Registers a notification channel (API 26+) in the group groupId, created if needed. */
    @RequiresApi(26)
    fun createNotificationChannel(context: Context, channelId: String, name: String, importance: Int, showBadge: Boolean, groupId: String, description: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The group uses groupId as both its id and its visible name. It is created on every call,
        // before the channel that joins it.
        manager.createNotificationChannelGroup(NotificationChannelGroup(groupId, groupId))
        manager.createNotificationChannel(NotificationChannel(channelId, name, importance).apply {
            this.description = description
            this.group = groupId
            setShowBadge(showBadge)
        })
    }
}
