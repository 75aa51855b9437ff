package com.drasalia.android.londris.webservice.modifiers

/**
 * Adds form values to the body of a POST call.
 */
class PostValues(private vararg val values: Pair<String, String>) : RequestModifier {

    override fun modify(headers: MutableMap<String, String>, params: MutableMap<String, String>) {
        params.putAll(values)
    }
}
