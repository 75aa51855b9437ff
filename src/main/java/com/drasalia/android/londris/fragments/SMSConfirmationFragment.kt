/*
 * Submits the SMS code the user typed, together with the stored confirmation token, and reports
 * the outcome. The fragment is its own response listener. A reply whose success flag parses true
 * shows a translated notice and tells a RegistrationStepsListener host that step 2 is done. A
 * false flag and a network error both show the invalid-code message.
 */
package com.drasalia.android.londris.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.android.volley.VolleyError
import com.drasalia.android.londris.R
import com.drasalia.android.londris.custom_views.ValidatableInput
import com.drasalia.android.londris.listeners.RegistrationStepsListener
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper
import com.drasalia.android.londris.util.logError
import com.drasalia.android.londris.util.logInfo
import org.json.JSONObject

class SMSConfirmationFragment : BaseFragment(), ResponseListener<String> {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sms_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val codeInput = ValidatableInput(view.findViewById(R.id.input_sms_code))
        view.findViewById<View>(R.id.button_verify).setOnClickListener {
            // The token is read at click time, so each attempt sends the value stored at that
            // moment.
            val confirmationToken = mainApplication.userPreferences.getConfirmationToken()
            webService.sendSMSConfirmationCode(codeInput.text, confirmationToken, this)
        }
    }

    override fun onResponse(response: String) {
        logInfo(JSONObject(response).toString(2))
        if (ResponseParser.parseSuccess(response)) {
            context?.let {
                ToastHelper.show(it, translations.value.get("you_can_login"))
            }

            (context as? RegistrationStepsListener)?.onStep2Completed()
        } else context?.let {
            ToastHelper.show(it, translations.value.get("code_invalid"))
        }
    }

    override fun onErrorResponse(error: VolleyError?) {
        logError(ResponseParser.parseErrorMessage(error))

        context?.let {
            ToastHelper.show(it, translations.value.get("code_invalid"))
        }
    }
}
