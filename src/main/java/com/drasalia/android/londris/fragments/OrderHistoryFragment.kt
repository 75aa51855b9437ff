/*
 * Shows the user's past orders in a list. Attaching to the host both requests stateTracker
 * activation and sends the history request. The list view is bound to a lazily built adapter in
 * onViewCreated. When the reply arrives, the listener parses it, appends the items to that adapter
 * and requests deactivation.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.OrderHistoryAdapter
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.CurrencyDecimal

class OrderHistoryFragment : BaseFragment() {

    /**
     * The adapter is built on first access, which is in onViewCreated, so the context already
     * exists; context!! would throw if it were first read while detached.
     */
    private val listAdapter: OrderHistoryAdapter by lazy { OrderHistoryAdapter(context!!, arrayListOf()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_history, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Activation is requested before the request goes out and is only released in onResponse
        // once the items are added.
        stateTracker.requestActivation()
        requestOrderHistory()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val listView = view.findViewById<ListView>(R.id.list_view)
        listView.adapter = listAdapter
    }

    /**
     * Each call sends one request with a new listener, and onRestartRequest calls this again to
     * resend it.
     */
    private fun requestOrderHistory() = webService.getOrderHistory(GetOrderHistoryResponseListener())

    inner class GetOrderHistoryResponseListener : AuthRequestResponseListener(mainApplication) {

        override fun onRestartRequest() = requestOrderHistory()

        override fun onResponse(response: String) {
            super.onResponse(response)

            listAdapter.addAll(ResponseParser.parseOrderHistoryItems(response))
            stateTracker.requestDeactivation()
        }
    }

    /**
     * One parsed row of the history, with the price kept as a CurrencyDecimal rather than a
     * floating-point value.
     */
    data class OrderHistoryItem(val id: Long,
                                val price: CurrencyDecimal,
                                val date: String,
                                val location: String)
}
