/*
 * Shows two grids of items, one filled from the orders request and one from the bookings request,
 * each with its own adapter and its own "empty" label. Both requests start in onAttach, so they
 * can finish before or after onViewCreated binds the adapters to the grids. Because the adapters
 * are lazy fields, the items land in the same adapter object either way. Each request calls
 * stateTracker.requestActivation, and its listener calls requestDeactivation on a response.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.OrderItemsAdapter
import com.drasalia.android.londris.custom_views.ExpandableHeightGridView
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.parsers.ResponseParser

class InfoFragment : BaseFragment() {

    /**
     * Created on first use, which may happen in a response listener before onViewCreated runs.
     * Because of context!!, the fragment must be attached at that moment.
     */
    private val orderedItemsAdapter by lazy { OrderItemsAdapter(context!!) }
    private val bookedItemsAdapter by lazy { OrderItemsAdapter(context!!) }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_info, parent, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The requests are sent here rather than in onViewCreated, so they run once per attach and
        // not each time the view is re-created.
        requestBookings()
        requestOrders()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ExpandableHeightGridView>(R.id.ordered_machines_list).apply {
            isExpanded = true
            adapter = orderedItemsAdapter
        }
        view.findViewById<ExpandableHeightGridView>(R.id.booked_machines_list).apply {
            isExpanded = true
            adapter = bookedItemsAdapter
        }
    }

    private fun requestBookings() {
        stateTracker.requestActivation()
        webService.getBookings(GetBookedItemsResponseListener())
    }

    private fun requestOrders() {
        stateTracker.requestActivation()
        webService.getOrders(GetOrderedItemsResponseListener())
    }

    private fun showTextEmpty(textViewId: Int, value: Boolean) {
        // A response may arrive while no view exists. The empty-label update is then skipped,
        // though the items are still added to the adapter.
        val view = view ?: return
        view.findViewById<TextView>(textViewId).apply {
            setVisibility(if (value) View.VISIBLE else View.GONE)
        }
    }

    inner class GetOrderedItemsResponseListener : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            requestOrders()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            val items = ResponseParser.parseOrderItems(response)
            showTextEmpty(R.id.ordered_machines_empty, items.isEmpty())
            // Appends rather than replaces, so items from earlier responses stay in the list.
            orderedItemsAdapter.items += items
            stateTracker.requestDeactivation()
        }
    }

    inner class GetBookedItemsResponseListener : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            requestBookings()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            val items = ResponseParser.parseOrderItems(response)
            showTextEmpty(R.id.booked_machines_empty, items.isEmpty())
            bookedItemsAdapter.items += items
            stateTracker.requestDeactivation()
        }
    }

}
