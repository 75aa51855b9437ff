/*
 * Stores user-level values in their own private "user_preferences" file: a Firebase token, access
 * and confirmation tokens, a default location id and a wallet balance. Key names such as
 * "access_token" also appear in the session file, but the files are separate, so the values are
 * independent. Each value has a setter that writes through apply() and a getter with a fallback.
 */
package com.drasalia.android.londris.util

import android.content.Context
import android.content.SharedPreferences

class UserPreferences(context: Context) {

    private val PREFERENCES_FILE_NAME = "user_preferences"
    private val KEY_ACCESS_TOKEN = "access_token"
    private val KEY_CONFIRMATION_TOKEN = "confirmation_token"
    private val KEY_FIREBASE_TOKEN = "firebase_token"
    private val KEY_DEFAULT_LOCATION_ID = "default_location_id"
    private val KEY_WALLET_BALANCE = "wallet_balance"

    private val preferences: SharedPreferences =
            context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)


    fun setFirebaseToken(token: String) {
        preferences
                .edit()
                .putString(KEY_FIREBASE_TOKEN, token)
                .apply()
    }

    fun getFirebaseToken(): String {
        // Returns "" when no token is stored.
        return preferences.getString(KEY_FIREBASE_TOKEN, "") ?: ""
    }


    fun setAccessToken(token: String) {
        preferences
                .edit()
                .putString(KEY_ACCESS_TOKEN, token)
                .apply()
    }

    fun getAccessToken(): String {
        return preferences.getString(KEY_ACCESS_TOKEN, "") ?: ""
    }


    fun setConfirmationToken(token: String) {
        preferences
                .edit()
                .putString(KEY_CONFIRMATION_TOKEN, token)
                .apply()
    }

    fun getConfirmationToken(): String {
        return preferences.getString(KEY_CONFIRMATION_TOKEN, "") ?: ""
    }


    /**
     * A null id is saved as 0.
     */
    fun setDefaultLocationId(id: Long?) {
        preferences
                .edit()
                .putLong(KEY_DEFAULT_LOCATION_ID, id ?: 0)
                .apply()
    }

    /**
     * getLong returns a plain long, so this never yields null; it gives 0 when nothing is stored
     * or when null was saved.
     */
    fun getDefaultLocationId(): Long? {
        return preferences.getLong(KEY_DEFAULT_LOCATION_ID, 0)
    }


    /**
     * The balance is kept as text; null becomes "0.0".
     */
    fun setWalletBalance(value: String?) {
        preferences
                .edit()
                .putString(KEY_WALLET_BALANCE, value ?: "0.0")
                .apply()
    }

    /**
     * Falls back to "0.0" when the key is missing.
     */
    fun getWalletBalance(): String? {
        return preferences.getString(KEY_WALLET_BALANCE, "0.0")
    }


}
