package com.drasalia.android.londris.webservice.modifiers

/**
 * Adds an Authorization header to the call.
 *
 * @param token bearer token sent in the Authorization header.
 */
class TokenAuthorization(private val token: String) : RequestModifier {

    override fun modify(headers: MutableMap<String, String>, params: MutableMap<String, String>) {
        // Overwrites any Authorization header set earlier; the token is sent unchanged.
        headers["Authorization"] = "Bearer $token"
    }
}
