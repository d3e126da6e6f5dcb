package utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.util.TypedValue
import androidx.core.content.ContextCompat
import base.BaseActivity
import android.widget.Toast

object DimensionUtils {
    fun dpToPx(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    fun screenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun showMessage(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun hasCameraPermissions(context: Context): Boolean = BaseActivity.cameraPermissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
