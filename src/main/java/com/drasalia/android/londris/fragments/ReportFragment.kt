/*
 * Lets the user type a free-text report and send it as a ticket, then closes the host activity.
 * Empty text gets a toast and no request. The send button is disabled while a request is in
 * flight, and both the restart and response callbacks finish the activity, each guarded by
 * `isAdded`. Success shows a translated confirmation; failure shows the errors parsed from the
 * response.
 */
package com.drasalia.android.londris.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.drasalia.android.londris.R
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper

class ReportFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val reportText = view.findViewById<EditText>(R.id.input_report)
        val button = view.findViewById<Button>(R.id.button_send_report)
        button.setOnClickListener {
            val text = reportText.text
            // `isEmpty` checks the raw text, so text made only of spaces counts as non-empty and
            // is sent.
            when (text.isEmpty()) {
                true -> {
                    context?.also {
                        ToastHelper.show(
                                it, translations.value.get("error_empty_ticket"))
                    }
                }
                else -> {
                    // Disabling the button before posting stops repeated taps from sending
                    // duplicate tickets.
                    button.isEnabled = false
                    webService.postTicket(reportText.text.toString(),
                            SubmitReportResponseListener())
                }
            }
        }
    }

    inner class SubmitReportResponseListener
        : AuthRequestResponseListener(mainApplication) {

        // A restart does not resend the ticket. It shows an error and closes the activity, and
        // re-enabling the button only matters if the activity stays open.
        override fun onRestartRequest() {
            // `isAdded` guards all of these calls, so a callback after detach touches no views or
            // activity.
            if (isAdded) {
                view?.findViewById<Button>(R.id.button_send_report)?.isEnabled = true
                context?.also {
                    ToastHelper.show(it, translations.value.get("error_submit_report"))
                }
                activity?.finish()
            }
        }

        override fun onResponse(response: String) {
            if (isAdded) {
                // The button stays disabled because the activity is closed right after, whatever
                // the outcome.
                view?.findViewById<Button>(R.id.button_send_report)?.isEnabled = false
                when (ResponseParser.parseSuccess(response)) {
                    true ->
                        context?.also {
                            ToastHelper.show(
                                    it, translations.value.get("report_submit_success"))
                        }
                    else -> context?.also {
                        // On failure, the toast shows the error text parsed from the response
                        // body, not a fixed translation.
                        ToastHelper.show(it, ResponseParser.parseErrors(response)) }
                }
                activity?.finish()
            }
        }


    }
}
