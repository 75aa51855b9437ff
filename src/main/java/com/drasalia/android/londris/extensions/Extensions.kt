package com.drasalia.android.londris.extensions

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.drasalia.android.londris.util.bundleOf
import org.json.JSONArray
import org.json.JSONObject

/**
 * Puts every entry as an extra, with the value types that util.bundleOf takes.
 */
fun Intent.addExtras(extras: Map<String, Any?>): Intent =
    putExtras(bundleOf(*extras.toList().toTypedArray()))

/**
 * These give the default when the object is missing (e.g. from optJSONObject) or the key is
 * missing, null or not of the type.
 */
fun JSONObject?.getString(key: String, default: String): String =
    if (this == null || isNull(key)) default else optString(key, default)

fun JSONObject?.getInt(key: String, default: Int): Int = this?.optInt(key, default) ?: default

fun JSONObject?.getLong(key: String, default: Long): Long = this?.optLong(key, default) ?: default

val JSONArray.indices: IntRange
    get() = 0 until length()

fun getNotificationManager(context: Context): NotificationManager =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun Activity.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
