/*
 * The number goes into a tel: URI as given; ACTION_DIAL needs no call permission, unlike
 * ACTION_CALL.
 */
package app.utils

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity

/**
 * Opens the phone dialer with the number filled in; the user places the call.
 */
fun AppCompatActivity.dialNumber(number: String) {
    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
}
