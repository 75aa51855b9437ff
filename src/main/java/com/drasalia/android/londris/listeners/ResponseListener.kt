package com.drasalia.android.londris.listeners

import com.android.volley.Response

/**
 * Volley's success and error listener in one, so a request takes a single listener object.
 */
interface ResponseListener<T> : Response.Listener<T>, Response.ErrorListener
