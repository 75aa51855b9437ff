/*
 * Keeps the current session's state in a private SharedPreferences file: access, refresh and
 * confirmation tokens, session id, payment id, and the current and default location. Each key has
 * a setter that writes through apply() and a getter that returns a fallback when the key is
 * missing, "" for strings and null for location ids stored as 0. logout blanks the tokens and
 * session id but leaves payment, location and confirmation values in place. getLocale takes the
 * language code from the application's translations.
 */
package com.drasalia.android.londris.util

import android.content.Context
import android.content.SharedPreferences

import com.drasalia.android.londris.MainApplication

class SessionPreferences(context: Context) {

    private val PREFERENCES_FILE_NAME = "session_preferences"
    private val KEY_ACCESS_TOKEN = "access_token"
    private val KEY_CONFIRMATION_TOKEN = "confirmation_token"
    private val KEY_REFRESH_TOKEN = "refresh_token"
    private val KEY_SESSION_LOCATION = "location"
    private val KEY_USER_DEFAULT_LOCATION = "default_location"
    private val KEY_SESSION_LOCATION_NAME = "location_name"
    private val KEY_SESSION_ID = "session"
    private val KEY_PAYMENT_ID = "payment_id"
    private val KEY_LOCALE = "locale"

    /**
     * All getters and setters share this one preferences file, so values persist across instances
     * and app restarts.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Writes "" instead of removing keys, so afterwards the getters return "", the same as when
     * nothing was ever stored.
     */
    fun logout() {
        setAccessToken("")
        setRefreshToken("")
        setSessionID("")
    }

    fun setPaymentId(value: Long) {
        preferences
            .edit()
            .putLong(KEY_PAYMENT_ID, value)
            .apply()
    }

    /**
     * Returns 0 when no payment id has been saved.
     */
    fun getPaymentId(): Long {
        return preferences.getLong(KEY_PAYMENT_ID, 0)
    }

    fun setLocale(value: String) {
        preferences
            .edit()
            .putString(KEY_LOCALE, value)
            .apply()
    }

    fun getLocale(): String {
        // Gives the current translation language code, or "" when no language is set.
        return MainApplication.getInstance().translations.getLanguage()?.code ?: ""
    }

    fun setAccessToken(value: String) {
        preferences
            .edit()
            .putString(KEY_ACCESS_TOKEN, value)
            .apply()
    }

    fun getAccessToken(): String {
        // The Elvis fallback also covers a key that was explicitly stored as null.
        return preferences.getString(KEY_ACCESS_TOKEN, "") ?: ""
    }

    fun setRefreshToken(value: String) {
        preferences
            .edit()
            .putString(KEY_REFRESH_TOKEN, value)
            .apply()
    }

    fun getRefreshToken(): String {
        return preferences.getString(KEY_REFRESH_TOKEN, "") ?: ""
    }

    fun setConfirmationToken(value: String) {
        preferences
            .edit()
            .putString(KEY_CONFIRMATION_TOKEN, value)
            .apply()
    }

    fun getConfirmationToken(): String {
        return preferences.getString(KEY_CONFIRMATION_TOKEN, "") ?: ""
    }

    fun setLocationName(value: String) {
        preferences
            .edit()
            .putString(KEY_SESSION_LOCATION_NAME, value)
            .apply()
    }

    fun getLocationName(): String {
        return preferences.getString(KEY_SESSION_LOCATION_NAME, "") ?: ""
    }

    /**
     * Null is stored as 0, so the getter cannot tell "never set", "set to null" and "set to 0"
     * apart.
     */
    fun setDefaultLocationID(value: Long?) {
        preferences
            .edit()
            .putLong(KEY_USER_DEFAULT_LOCATION, value ?: 0)
            .apply()
    }

    /**
     * Maps the stored 0 back to null: after setDefaultLocationID(null), getLong yields 0 and this
     * returns null, while 42 comes back as 42.
     */
    fun getDefaultLocationID(): Long? {
        preferences.getLong(KEY_USER_DEFAULT_LOCATION, 0).let {
            if (it == 0L)
                return null
            else
                return it
        }
    }

    /**
     * Same 0-for-null encoding as the default location, under a separate key.
     */
    fun setLocationID(value: Long?) {
        preferences
            .edit()
            .putLong(KEY_SESSION_LOCATION, value ?: 0)
            .apply()
    }

    /**
     * Returns null for 0, so the id 0 can never be read back as a real location.
     */
    fun getLocationID(): Long? {
        preferences.getLong(KEY_SESSION_LOCATION, 0).let {
            if (it == 0L)
                return null
            else
                return it
        }
    }

    fun setSessionID(value: String) {
        preferences
            .edit()
            .putString(KEY_SESSION_ID, value)
            .apply()
    }

    fun getSessionID(): String {
        return preferences.getString(KEY_SESSION_ID, "") ?: ""
    }

    /**
     * Clears the current location id and name together, leaving the default location untouched.
     */
    fun resetLocation() {
        preferences
            .edit()
            .putLong(KEY_SESSION_LOCATION, 0)
            .apply()
        // Putting null removes the key, so getLocationName returns "" afterwards.
        preferences
            .edit()
            .putString(KEY_SESSION_LOCATION_NAME, null)
            .apply()
    }

}
