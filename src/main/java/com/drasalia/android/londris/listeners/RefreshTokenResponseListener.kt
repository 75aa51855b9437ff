/*
 * Handles the token refresh reply. On success it stores the access and refresh tokens from the
 * JSON body in session preferences; on failure it only logs the parsed error message. The class is
 * abstract, so callers create an anonymous subclass, as the auth listener does to restart its
 * request.
 */
package com.drasalia.android.londris.listeners

import com.android.volley.VolleyError
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.SessionPreferences
import com.drasalia.android.londris.util.logError
import org.json.JSONObject

abstract class RefreshTokenResponseListener(val sessionPreferences: SessionPreferences)
    : ResponseListener<String> {
    override fun onResponse(response: String) {
        val jsonResponse = JSONObject(response)
        sessionPreferences.setAccessToken(jsonResponse.optString("access_token"))
        sessionPreferences.setRefreshToken(jsonResponse.optString("refresh_token"))
    }

    override fun onErrorResponse(error: VolleyError?) {
        if(error != null) {
            val fixedError = ResponseParser.fixVolleyError(error)
            logError(ResponseParser.parseErrorMessage(fixedError))
        } else logError("Error is NULL")
    }
}
