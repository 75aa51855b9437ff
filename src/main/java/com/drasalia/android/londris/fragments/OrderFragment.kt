/*
 * Asks the server for the add-ons of a machine and hands the outcome to the hosting OrderActivity.
 * An empty list goes to handleAddonActivityResult, and any other list goes to startAddonActivity
 * with the machine name. The listener keeps the name so that a restarted request uses the same
 * machine.
 */
package com.drasalia.android.londris.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.drasalia.android.londris.OrderActivity
import com.drasalia.android.londris.R
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.parsers.ResponseParser

class OrderFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_order, parent, false)
    }

    /**
     * Called from outside with the machine name. Each call opens one activation, which the
     * listener closes when a response arrives.
     */
    fun requestAddons(machineName: String) {
        stateTracker.requestActivation()
        webService.getAddons(GetAddonsResponseListener(machineName))
    }

    inner class GetAddonsResponseListener(private val machineName: String) : AuthRequestResponseListener(mainApplication) {

        override fun onRestartRequest() {
            requestAddons(machineName)
        }

        override fun onResponse(response: String) {
            if (ResponseParser.parseAddons(response).isEmpty()) {
                (activity as OrderActivity).apply {
                    handleAddonActivityResult()
                }
            } else {
                (activity as OrderActivity).apply {
                    startAddonActivity(machineName)
                }
            }
            stateTracker.requestDeactivation()
        }
    }

}
