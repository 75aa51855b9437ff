/*
 * Builds the messaging service with Robolectric and calls its callbacks directly, with no Firebase
 * connection. onMessageReceived gets a RemoteMessage made from a Bundle of string pairs, and
 * onNewToken gets a plain string. The results are read back from the shadow NotificationManager
 * and from the app's shared preferences.
 */
package com.drasalia.android.londris

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.drasalia.android.londris.services.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push messages. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
    /**
     * This is a getter, so each read returns the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Each pair becomes a string entry of the bundle, which RemoteMessage exposes as the message's
     * data.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })

    @Test
    fun messageWithBodyPostsNotificationThatOpensStart() {
        service.onMessageReceived(message("title" to "Washer 1", "body" to "Your wash is done."))
        val notification = notifications.single()
        assertEquals("Washer 1", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your wash is done.", notification.extras.getString(Notification.EXTRA_TEXT))
        // The notification's PendingIntent keeps the intent it was made from, and that intent must
        // open StartActivity.
        assertEquals(StartActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun messageWithoutBodyPostsNothing() {
        service.onMessageReceived(message("title" to "Washer 1"))
        // A title alone is not enough for a notification to be posted.
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun newTokenIsStoredWhereWebServiceReadsIt() {
        service.onNewToken("token-1")
        assertEquals("token-1", service.getSharedPreferences("_", Context.MODE_PRIVATE).getString("fb", null))
    }
}
