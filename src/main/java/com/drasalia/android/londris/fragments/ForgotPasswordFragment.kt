/*
 * Sends a password-reset request for the entered email and reports the result in a toast. Any
 * server reply closes the activity, while a Volley error leaves the screen open for another try.
 */
package com.drasalia.android.londris.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.android.volley.VolleyError
import com.drasalia.android.londris.R
import com.drasalia.android.londris.custom_views.ValidatableInput
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper

class ForgotPasswordFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_forgot_password, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val input = ValidatableInput(view.findViewById(R.id.input_email))

        view.findViewById<View>(R.id.button_submit).setOnClickListener {
            // The email text is read at click time, and every tap starts a new request.
            getWebService(this).forgotPassword(input.text, ForgotPasswordListener())
        }
    }

    inner class ForgotPasswordListener : ResponseListener<String> {

        override fun onResponse(response: String) {
            if (ResponseParser.parseSuccess(response)) {
                ToastHelper.show(context, translations.value.get("password_reset_instructions_sent"))
            } else {
                // When the reply does not parse as success, the raw reply text itself is shown.
                ToastHelper.show(context, response)
            }
            activity?.finish()
        }

        override fun onErrorResponse(error: VolleyError) {
            // The activity is not finished here, so the user can submit again.
            ToastHelper.show(context, ResponseParser.parseErrorMessage(error))
        }
    }
}
