/*
 * Base Volley listener for authenticated string requests. On error it logs the error type, then
 * does one of three things: refreshes the access token and lets the subclass reissue its request,
 * shows the server's message as a toast for a 400, or logs the status code and message. Successful
 * responses are only pretty-printed to the log here, so subclasses override onResponse to act on
 * them.
 */
package com.drasalia.android.londris.listeners

import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.logError
import com.drasalia.android.londris.util.logInfo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class AuthRequestResponseListener(val mainApplication: MainApplication)
    : ResponseListener<String> {
    override fun onErrorResponse(error: VolleyError?) {
        when(error) {
            is TimeoutError, is NoConnectionError -> logError("Timeout error.")
            is AuthFailureError -> logError("AuthFailureError")
            is ServerError -> logError("ServerError")
            is NetworkError -> logError("NetworkError")
            is ParseError -> logError("ParseError")
        }

        // With no network response, as on a timeout or lost connection, the code is 0. That
        // matches neither the expired-token nor the bad-request branch, so it falls through to
        // logging.
        val errorCode = error?.networkResponse?.statusCode ?: 0
        val errorMessage = ResponseParser.parseErrorMessage(error)

        if(tokenExpired(errorCode, errorMessage)) {
            val sessionPreferences = mainApplication.sessionPreferences
            mainApplication.webService.refreshToken(object: RefreshTokenResponseListener(
                sessionPreferences
            ) {
                override fun onResponse(response: String) {
                    // The parent call stores the new access and refresh tokens first, so the
                    // request restarted by onRestartRequest sends them.
                    super.onResponse(response)
                    onRestartRequest()
                }
            })
        } else if(badRequest(errorCode)) {
            Toast.makeText(
                mainApplication.baseContext,
                errorMessage,
                Toast.LENGTH_SHORT
            ).show()
        } else logError("$errorCode: $errorMessage")
    }

    /**
     * Only a 401 with exactly this message counts as expired; a 401 with any other text is just
     * logged.
     */
    protected fun tokenExpired(errorCode: Int, errorMessage: String?)
            = errorCode == 401 && errorMessage == "The access token provided has expired."

    private fun badRequest(errorCode: Int) = errorCode == 400

    abstract fun onRestartRequest()

    override fun onResponse(response: String) {
        try {
            val jsonResponse = JSONObject(response)
            logInfo(jsonResponse.toString(2))
        } catch (e: JSONException) {
            try {
                val jsonResponse = JSONArray(response)
                logInfo(jsonResponse.toString(2))
            } catch (e: JSONException) {
                logError("Response is not JSON object or JSON array: $response")
            }
        }
    }
}
