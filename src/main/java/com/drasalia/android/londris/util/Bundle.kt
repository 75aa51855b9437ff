/*
 * Builds a Bundle from key-value pairs by picking the typed put call for each value. A null value
 * or any other type throws.
 */
package com.drasalia.android.londris.util

import android.os.Bundle
import java.io.Serializable

fun bundleOf(vararg pair: Pair<String, Any?>) = Bundle().apply {
    for ((key, value) in pair) {
        // String, Int, Long and Boolean are tested before Serializable because their JVM types are
        // Serializable too.
        when (value) {
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            is Serializable -> putSerializable(key, value)
            else ->
                throw Exception("Parameter type is not supported in function `bundleOf`")
        }
    }
}
