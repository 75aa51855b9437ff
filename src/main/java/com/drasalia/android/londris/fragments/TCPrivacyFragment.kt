/*
 * Loads the terms and conditions text as soon as the fragment attaches and renders it as HTML.
 * onAttach activates the state tracker and sends the request. GetTermsResponseListener then binds
 * the parsed text on success or shows a translated error toast on failure. It deactivates the
 * tracker in both cases.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.volley.VolleyError
import com.drasalia.android.londris.R
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper
import com.drasalia.android.londris.util.logInfo

class TCPrivacyFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tc_privacy, parent, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The request is sent before the view exists; if the response arrives while there is no
        // view, bindView returns without showing the text.
        stateTracker.requestActivation()
        webService.getTermsConditions(GetTermsResponseListener())
    }


    inner class GetTermsResponseListener : ResponseListener<String> {

        override fun onResponse(response: String) {
            logInfo(response)
            bindView(ResponseParser.parseTermsConditions(response))
            // Deactivation happens on both the success and error paths, matching the single
            // requestActivation in onAttach.
            stateTracker.requestDeactivation()
        }

        override fun onErrorResponse(error: VolleyError?) {
            // The context is null once the fragment is detached, and in that case the toast is
            // skipped.
            context?.run {
                ToastHelper.show(this, translations.value.get("error"))
            }
            stateTracker.requestDeactivation()
        }
    }

    private fun bindView(text: String) {
        val root = view ?: return
        root.findViewById<TextView>(R.id.text_terms_conditions).let {
            val formattedText: Spanned =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    Html.fromHtml(text)
                }
            it.text = formattedText
        }
    }
}
