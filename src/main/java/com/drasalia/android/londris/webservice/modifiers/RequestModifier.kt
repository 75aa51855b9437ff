package com.drasalia.android.londris.webservice.modifiers

/**
 * Changes the headers and post values of a call built by RequestBuilder.
 */
interface RequestModifier {

    fun modify(headers: MutableMap<String, String>, params: MutableMap<String, String>)
}
