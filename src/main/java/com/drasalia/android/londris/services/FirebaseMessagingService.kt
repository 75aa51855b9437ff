/*
 * Turns incoming push data messages into a tappable system notification and stores the push token.
 * onMessageReceived takes the title and body from the message's data map and passes them to
 * sendNotification, which builds a notification that opens StartActivity. onNewToken saves each
 * refreshed token to private shared preferences.
 */
package com.drasalia.android.londris.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.drasalia.android.londris.R
import com.drasalia.android.londris.StartActivity
import com.drasalia.android.londris.extensions.getNotificationManager
import com.drasalia.android.londris.util.logError
import com.drasalia.android.londris.util.logInfo
import com.google.firebase.messaging.RemoteMessage

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        logInfo("OnMessage received")

        // Only the data payload is read. A missing body becomes empty, so the check below skips
        // it.
        val body = remoteMessage.data["body"] ?: ""
        // When there is no title, the app name is shown instead.
        val title = remoteMessage.data["title"] ?: resources.getString(R.string.app_name)
        if (body.isNotEmpty()) {
            sendNotification(title, body)
        } else {
            logError("'body' is null")
        }
    }

    private fun sendNotification(messageTitle: String, messageBody: String) {
        val context = this

        val intent = Intent(context, StartActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // FLAG_ONE_SHOT lets the pending intent fire only once, and request code 0 is reused for
        // every message.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_ONE_SHOT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_washer)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        // Because the id is always 0, each new message replaces the notification already on screen
        // instead of stacking.
        getNotificationManager(context).notify(0, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.e("newToken", "New token received")
        // The token is written under key fb in the preferences file named _, overwriting the
        // previous token.
        getSharedPreferences("_", Context.MODE_PRIVATE).edit().putString("fb", token).apply()
    }
}
