/*
 * Shows the machines from the user's cart together with a translated instruction message. The cart
 * is requested when the fragment attaches. The response replaces the grid adapter's items, sets
 * the message label and releases the activation taken before the request. The OK button closes the
 * activity stack and opens `HomeActivity`.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.drasalia.android.londris.HomeActivity
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.RememberItemsAdapter
import com.drasalia.android.londris.custom_views.ExpandableHeightGridView
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.parsers.CartResponseParser
import com.drasalia.android.londris.util.logInfo

class RememberFragment : BaseFragment() {
    /**
     * Lazy because `requireContext()` is valid only after attach, which happens before either the
     * response or `onViewCreated` uses the adapter.
     */
    private val gridAdapter: RememberItemsAdapter by lazy {
        RememberItemsAdapter(requireContext())
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_remember, container, false)
    }

    /**
     * The cart is requested before any view exists. The adapter receives the items either way, but
     * if the response comes first, `bindView` finds no label and the message is not set.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        requestCart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val itemsGrid = view.findViewById<ExpandableHeightGridView>(R.id.items)
        itemsGrid.isExpanded = true
        itemsGrid.adapter = gridAdapter

        val okButton = view.findViewById<View>(R.id.button_ok)
        // `finishAffinity` closes this activity and the ones below it that share its affinity.
        // `HomeActivity` is then started from the still-held activity reference.
        okButton.setOnClickListener {
            activity?.finishAffinity()
            activity?.startActivity(Intent(activity, HomeActivity::class.java))
        }
    }

    private fun requestCart() {
        stateTracker.requestActivation()
        webService.getCart(GetCartResponseListener())
    }

    private fun bindView(message: String) {
        val label = view?.findViewById<TextView>(R.id.message)
        label?.text = message
    }

    inner class GetCartResponseListener
        : AuthRequestResponseListener(mainApplication) {

        override fun onRestartRequest() {
            requestCart()
        }

        override fun onResponse(response: String) {
            logInfo(response)
            super.onResponse(response)

            gridAdapter.items = CartResponseParser.parseMachines(response)

            // The message defaults to this translation. The loop replaces it when any parsed
            // machine has the matching manufacturer string.
            var message = translations.value.get("start_machines_aliance")


            for (machine in gridAdapter.items) {
                if (machine.manufacturer == "maytag") {
                    message = translations.value.get("start_machines_aliance")
                }
            }

            bindView(message)
            // Released in the success path only. The base listener handles errors, and
            // `onRestartRequest` starts a new activation through `requestCart`.
            stateTracker.requestDeactivation()
        }
    }
}
