/*
 * Handles Firebase Cloud Messaging callbacks. A message with a notification payload becomes a
 * system notification that opens WebViewActivity at the message's link. Refreshed tokens are saved
 * to PrefsManager. Data-only messages without a notification part are never displayed.
 */
package com.jallaza.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jallaza.R
import com.jallaza.domain.WebViewActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A missing "link" entry is passed on as an empty string.
        val link = remoteMessage.data?.get("link") ?: ""
        // Check if message contains a notification payload.
        remoteMessage.notification?.also {
            sendNotification(it, link)
            Log.d(TAG, "Message Notification Body: " + it.body)
        }
    }


    // [START on_new_token]
    /**
     * Stores the refreshed FCM token.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token")
        // Only stores the token; isPushTokenSent is left unchanged here.
        PrefsManager.getInstance(MyApp.instance).pushNotificationToken = token
    }
    // [END on_new_token]

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param notification FCM notification received.
     */
    private fun sendNotification(notification: RemoteMessage.Notification, link: String) {
        // With CLEAR_TOP, if WebViewActivity is already in the task, the activities above it are
        // closed and the intent goes to it.
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra(WebViewActivity.EXTRAS_LINK, link)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification overwrite the link
        // extra of the existing pending intent. FLAG_ONE_SHOT allows that intent to fire only
        // once.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_status_bar_notification)
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating a channel with an existing ID does not reset the user's settings, so
            // this runs on every notification.
            val channel = NotificationChannel(DEFAULT_CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        // The fixed ID 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    companion object {

        private const val TAG = "MyFirebaseMsgService"
        private const val DEFAULT_CHANNEL_ID = "fcm_default_channel"
    }
}
