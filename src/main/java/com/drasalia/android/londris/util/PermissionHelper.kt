/*
 * Requests a single runtime permission for an activity and does nothing if it is already granted.
 * When a rationale is due, a Snackbar with translated text appears first, and its action starts
 * the request. Otherwise the request starts at once, and the result arrives in the activity's
 * permission callback with the given code.
 */
package com.drasalia.android.londris.util

import android.app.Activity
import androidx.core.app.ActivityCompat
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.extensions.hasPermission
import com.google.android.material.snackbar.Snackbar

object PermissionHelper {

    fun requestPermission(activity: Activity,
                          permission: String,
                          permissionCode: Int = randomInt()) {

        logInfo("Has $permission permission?: ${activity.hasPermission(permission)}")
        if (!activity.hasPermission(permission)) {
            // This is true after the user has denied the permission without blocking further
            // prompts.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                showRationale(activity, permission, permissionCode)
            } else {
                requestActivityPermission(activity, permission, permissionCode)
            }
        }
    }

    private fun showRationale(
        activity: Activity,
        permission: String,
        permissionCode: Int) {
        val message = MainApplication.instance.translations["error_location_permission_needed"]
        // LENGTH_INDEFINITE keeps the message on screen until the user taps the action or it is
        // dismissed.
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
            .setAction(MainApplication.instance.translations["ok"]) { requestActivityPermission(activity, permission, permissionCode) }
            .show()
    }

    private fun requestActivityPermission(
        activity: Activity,
        permission: String,
        requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }
}
