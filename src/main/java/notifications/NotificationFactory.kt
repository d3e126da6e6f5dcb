package notifications

import android.content.Context
import android.content.Intent
import com.mirivia.app720.app.AppActivity

/** What the app's local notifications open, and the group of their channels. */
object NotificationFactory {
    const val channelId = "notifications"
    const val actionUrlExtra = "actionUrl"
    const val actionIdExtra = "actionId"

    /** Opens the app's main screen with the notification's action (a link or an id) in its extras. */
    fun createIntent(context: Context, actionUrl: String?, actionId: String?): Intent? =
        Intent(context, AppActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(actionUrlExtra, actionUrl)
            .putExtra(actionIdExtra, actionId)
}
