package com.drasalia.android.londris.util

import android.app.Activity
import android.content.res.Configuration
import java.util.Locale

object LanguagesHelper {

    /**
     * Makes code the locale of the app and recreates the activity, so its screens are built again
     * with the texts of the new language.
     */
    @Suppress("DEPRECATION")
    fun updateConfig(activity: Activity, code: String) {
        val locale = Locale(code)
        Locale.setDefault(locale)
        listOf(activity.resources, activity.applicationContext.resources).forEach { resources ->
            val config = Configuration(resources.configuration)
            config.setLocale(locale)
            resources.updateConfiguration(config, resources.displayMetrics)
        }
        activity.recreate()
    }
}
