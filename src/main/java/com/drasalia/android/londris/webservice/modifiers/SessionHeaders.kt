package com.drasalia.android.londris.webservice.modifiers

/**
 * Tells the server which language, laundry location and session the call belongs to. Empty
 * values are left out.
 */
class SessionHeaders(
    private val language: String,
    private val locationId: Long?,
    private val sessionId: String
) : RequestModifier {

    override fun modify(headers: MutableMap<String, String>, params: MutableMap<String, String>) {
        if (language.isNotEmpty()) headers["Accept-Language"] = language
        locationId?.let { headers["X-Location-Id"] = it.toString() }
        if (sessionId.isNotEmpty()) headers["X-Session-Id"] = sessionId
    }
}
