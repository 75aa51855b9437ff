/*
 * Shows short toasts from either a string resource or a literal message, doing nothing when the
 * context is null.
 */
package com.drasalia.android.londris.util

import android.content.Context
import android.widget.Toast

import androidx.annotation.StringRes

object ToastHelper {

    fun show(context: Context?, @StringRes stringResourceId: Int) {
        if (context != null)
            Toast.makeText(context, stringResourceId, Toast.LENGTH_SHORT).show()
    }

    fun show(context: Context?, message: String) {
        if (context != null)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

}
