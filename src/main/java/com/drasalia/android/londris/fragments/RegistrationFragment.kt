/*
 * Shows the registration form, puts translated hints on its five inputs and, when the register
 * button is pressed, sends their raw text to the web service. On success it stores the parsed
 * confirmation token in user preferences and then tells the hosting context that step 1 is done.
 * That context must implement RegistrationStepsListener, or the cast fails. On failure it shows a
 * toast with the translated error.
 */
package com.drasalia.android.londris.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.android.volley.VolleyError
import com.drasalia.android.londris.R
import com.drasalia.android.londris.listeners.RegistrationStepsListener
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper
import com.drasalia.android.londris.util.logInfo

/**
 * Create account, step 1: registers the user and stores the confirmation token that the SMS
 * confirmation (step 2) sends back with the code.
 */
class RegistrationFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_registration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val firstName = view.findViewById<EditText>(R.id.input_first_name)
        val lastName = view.findViewById<EditText>(R.id.input_last_name)
        val email = view.findViewById<EditText>(R.id.input_email)
        val phone = view.findViewById<EditText>(R.id.input_phone)
        val password = view.findViewById<EditText>(R.id.input_password)
        firstName.hint = translations.value["first_name"]
        lastName.hint = translations.value["last_name"]
        email.hint = translations.value["email"]
        phone.hint = translations.value["phone_number"]
        password.hint = translations.value["password"]

        view.findViewById<View>(R.id.button_register).setOnClickListener {
            // Passing this as the tag ties the request to the fragment, so BaseFragment.onDetach
            // cancels it. The fields are read when the button is clicked and sent as typed,
            // without trimming.
            getWebService(this).register(firstName.text.toString(), lastName.text.toString(),
                email.text.toString(), phone.text.toString(), password.text.toString(),
                RegisterResponseListener())
        }
    }

    inner class RegisterResponseListener : ResponseListener<String> {

        override fun onResponse(response: String) {
            logInfo("register response received")
            // The token is stored before the host is told, so step 2 can read it. A body that
            // isn't a JSON object makes parseToken throw JSONException out of this listener, and
            // then the step is not completed.
            mainApplication.userPreferences.setConfirmationToken(
                ResponseParser.parseToken(response, "confirmation_token"))
            (context as RegistrationStepsListener).onStep1Completed()
        }

        /**
         * The parsed error code is the translation key of the message, as on the login screen.
         */
        override fun onErrorResponse(error: VolleyError?) {
            // A response with no readable error code gives the key "error".
            ToastHelper.show(context, translations.value[ResponseParser.parseErrorCode(error)])
        }
    }
}
