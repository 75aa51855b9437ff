/*
 * Wraps a Volley StringRequest whose headers and params are filled by modifiers chained through
 * with() and read back by Volley via the overridden getters.
 */
package com.drasalia.android.londris.webservice

import com.android.volley.toolbox.StringRequest
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.webservice.modifiers.RequestModifier

/**
 * Creates the right combination of url, post values, headers etc.
 */
class RequestBuilder(method: Int, url: String, listener: ResponseListener<String>)
    : StringRequest(method, url, listener, listener) {

    private val headers: MutableMap<String, String> = mutableMapOf()
    private val params: MutableMap<String, String> = mutableMapOf()

    /**
     * A Content-Type header set by a modifier overrides Volley's default body type.
     */
    override fun getBodyContentType(): String = headers["Content-Type"] ?: super.getBodyContentType()
    override fun getHeaders(): MutableMap<String, String> = headers
    override fun getParams(): MutableMap<String, String> = params

    fun with(modifier: RequestModifier): RequestBuilder {
        // Later modifiers overwrite keys set by earlier ones.
        modifier.modify(headers, params)

        return this
    }
}
