/*
 * Checks that MyFirebaseMessagingService stores a new FCM token in the preferences. It also checks
 * that a message with a notification part is posted on the default channel, with a tap intent that
 * opens WebViewActivity on the message's link. message builds a RemoteMessage from the raw bundle
 * keys FCM uses and adds the notification keys only when a title is given, so a null title yields
 * a data-only message.
 */
package com.jallaza.util

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.jallaza.R
import com.jallaza.domain.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun message(title: String?, link: String?) = RemoteMessage(Bundle().apply {
        if (title != null) {
            // Setting gcm.n.e to 1 marks the bundle as holding a notification, which
            // RemoteMessage.getNotification needs in order to return one.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", title)
            putString("gcm.n.body", "$title body")
        }
        if (link != null) putString("link", link)
    })

    @Test
    fun newTokenIsStored() {
        service.onNewToken("fcm-token-2")
        assertEquals("fcm-token-2", PrefsManager.getInstance(app).pushNotificationToken)
    }

    @Test
    fun notificationOpensTheLatestMessagesLink() {
        // A data-only message posts nothing, even when it carries a link.
        service.onMessageReceived(message(null, "https://portal.example/data-only"))
        assertTrue(notifications.allNotifications.isEmpty())

        service.onMessageReceived(message("Grades", "https://portal.example/grades"))
        val first = notifications.allNotifications.single()
        assertEquals("fcm_default_channel", first.channelId)
        assertEquals("Grades", shadowOf(first).contentTitle)
        assertEquals("Grades body", shadowOf(first).contentText)
        assertEquals(R.mipmap.ic_status_bar_notification, first.smallIcon.resId)
        val tap = shadowOf(first.contentIntent).savedIntent
        assertEquals(WebViewActivity::class.java.name, tap.component!!.className)
        assertEquals("https://portal.example/grades", tap.getStringExtra(WebViewActivity.EXTRAS_LINK))

        service.onMessageReceived(message("News", null))
        // The later message replaces the first rather than adding a second, and without a link the
        // tap intent carries an empty string as its link, not null.
        val latest = notifications.allNotifications.single()
        assertEquals("News", shadowOf(latest).contentTitle)
        assertEquals("", shadowOf(latest.contentIntent).savedIntent.getStringExtra(WebViewActivity.EXTRAS_LINK))
    }
}
