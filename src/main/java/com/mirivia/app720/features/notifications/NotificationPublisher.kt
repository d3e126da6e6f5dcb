/*
 * Posts a Notification carried in the incoming Intent. Senders put the Notification under
 * getNotificationExtraKey() and an int id under getIdExtraKey(); onReceive passes both to
 * NotificationManager.notify.
 */
package com.mirivia.app720.features.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.mirivia.app720.MyApplication

class NotificationPublisher : BroadcastReceiver() {

    enum class NotificationType {
        FAVORITES
    }

    companion object {

        private var notificationExtraKey = "notification"

        fun getNotificationExtraKey(): String {
            return notificationExtraKey
        }

        private var idExtraKey = "notificationId"

        fun getIdExtraKey(): String {
            return idExtraKey
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return
        // Nothing is posted unless the application context is a MyApplication.
        val app = context.applicationContext as? MyApplication ?: return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification: Notification = intent.getParcelableExtra(notificationExtraKey) ?: return
        // A missing id reads as 0, and the takeIf below drops 0 and negative ids, so an Intent
        // without a positive id posts nothing.
        val id = intent.getIntExtra(idExtraKey, 0)
        id.takeIf { it > 0 }?.let { manager.notify(it, notification) }
    }
}
