/*
 * Shows the user's bookings grouped by laundry location. On attach it fetches the location list,
 * then sends one bookings request per location. Each per-location reply, success or error, stores
 * that location's bookings in itemsForLocations and flips its flag in itemsGotForLocations. Once
 * every flag is true, the content layout is rebuilt with one section per location that has
 * bookings. With no locations, or none with bookings, empty-state text replaces the content.
 * stateTracker activation is requested before the locations call and released in bindLocations.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.android.volley.VolleyError
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.BookingItemsAdapter
import com.drasalia.android.londris.custom_views.ExpandableHeightGridView
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.models.Bookings
import com.drasalia.android.londris.models.LaundryLocation
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.logError
import com.drasalia.android.londris.util.logInfo
import org.json.JSONArray

class ReservationsFragment : BaseFragment() {

    /**
     * Replaced by each locations response; its order sets the order of sections on screen.
     */
    var locations = arrayListOf<LaundryLocation>()
    /**
     * Parsed bookings keyed by location id; a location whose request failed gets empty lists, so
     * it is skipped when binding.
     */
    val itemsForLocations = hashMapOf<Long, Bookings>()
    /**
     * Completion flags keyed by location id: false when the request is sent, true when its reply
     * arrives. Locations with the same id share one entry.
     */
    val itemsGotForLocations = hashMapOf<Long, Boolean>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reservations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.progress_panel).visibility = VISIBLE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Loading starts at attach time, before onCreateView, so the view may still be null when
        // replies arrive; the null-safe lookups in bindLocations then do nothing.
        requestLocations()
    }

    private fun requestLocations() {
        // Clearing both maps keeps results and flags from an earlier load out of this one.
        itemsForLocations.clear()
        itemsGotForLocations.clear()

        stateTracker.requestActivation()

        webService.getLocations(GetLocationsResponseListener())
    }

    private fun requestUserBookingsForLocation(locationId: Long) {
        webService.getUserBookingsForLocation(locationId, GetUserBookingsForLocation(locationId))
    }

    /**
     * Binds only once no flag is false; e.g. with locations 1 and 2, the first reply leaves
     * {1:true, 2:false} and nothing happens, and the second makes both true and calls
     * bindLocations.
     */
    private fun checkItemsForLocations() {
        var allGot = true

        itemsGotForLocations.forEach {
            if (!it.value) {
                allGot = false
                return@forEach
            }
        }

        if (allGot) {
            bindLocations()
        }
    }

    private fun bindLocations() {
        if (locations.isEmpty()) {
            stateTracker.requestDeactivation()

            view?.findViewById<LinearLayout>(R.id.content)?.visibility = GONE
            view?.findViewById<View>(R.id.progress_panel)?.visibility = GONE
            view?.findViewById<TextView>(R.id.reservations_empty)?.visibility = VISIBLE

            return
        }

        val layout = view?.findViewById<LinearLayout>(R.id.content)
        layout?.let {
            // Sections are rebuilt from scratch so repeated binds don't stack duplicates.
            it.removeAllViews()

            val inflater = LayoutInflater.from(context)
            var showedLocationsWithReservations = false

            locations.forEach { location ->
                val locationId = location.id
                // Locations with no entry, or with both lists empty, get no section.
                itemsForLocations[locationId]?.let { bookings ->
                    if (bookings.simple.isNotEmpty() || bookings.extended.isNotEmpty()) {
                        showedLocationsWithReservations = true

                        val subView = inflater.inflate(R.layout.view_location_name_with_machines, it, false)
                        subView.findViewById<TextView>(R.id.location_name)?.let { locationNameView ->
                            locationNameView.text = location.name
                        }

                        subView.findViewById<ExpandableHeightGridView>(R.id.items)?.let { itemsView ->
                            context?.let { context ->
                                val adapter = BookingItemsAdapter(context)
                                itemsView.isExpanded = true
                                itemsView.adapter = adapter

                                // Simple bookings are appended before extended ones, so they come
                                // first in the grid.
                                if (bookings.simple.isNotEmpty()) {
                                    adapter.items = adapter.items + bookings.simple
                                }
                                if (bookings.extended.isNotEmpty()) {
                                    adapter.items = adapter.items + bookings.extended
                                }
                            }
                        }

                        it.addView(subView)
                    }
                }
            }

            // Every location lacked bookings, so this uses the same empty state as having no
            // locations.
            if (!showedLocationsWithReservations) {
                view?.findViewById<LinearLayout>(R.id.content)?.visibility = GONE
                view?.findViewById<View>(R.id.progress_panel)?.visibility = GONE
                view?.findViewById<TextView>(R.id.reservations_empty)?.visibility = VISIBLE
            }
        }

        // Reached for any non-empty location list, whether or not the content layout was found.
        stateTracker.requestDeactivation()
    }

    inner class GetLocationsResponseListener : ResponseListener<JSONArray> {
        override fun onResponse(response: JSONArray) {
            locations = ResponseParser.parseLocations(response) as ArrayList<LaundryLocation>

            logInfo("LOCATIONS: $locations")

            // All flags are set to false before any request is sent, so an early reply cannot find
            // every flag true while other locations are still unrecorded.
            locations.forEach { location ->
                itemsGotForLocations[location.id] = false
            }

            locations.forEach { location ->
                requestUserBookingsForLocation(location.id)
            }

            // No bookings requests are made without locations, so show the empty state here
            if (locations.isEmpty()) {
                bindLocations()
            }
        }

        override fun onErrorResponse(error: VolleyError?) {
            val msg = ResponseParser.parseErrorMessage(error)
            context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
            logError("Failed to get locations: $msg")

            // A failed locations request leaves nothing to show, so the hosting activity is closed
            // after the message.
            activity?.finish()
        }
    }

    /**
     * Remembers its location id, so a restarted request and the stored result go to the same
     * location.
     */
    inner class GetUserBookingsForLocation(private val locationId: Long) : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            requestUserBookingsForLocation(locationId)
        }

        override fun onErrorResponse(error: VolleyError?) {
            super.onErrorResponse(error)

            // An error counts as an empty answer, so the load still completes and the other
            // locations are shown.
            itemsForLocations[locationId] = Bookings(arrayListOf(), arrayListOf())
            itemsGotForLocations[locationId] = true

            checkItemsForLocations()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)

            logInfo(response)
            val items = ResponseParser.parseBookingItems(response)
            itemsForLocations[locationId] = items
            itemsGotForLocations[locationId] = true

            checkItemsForLocations()
        }
    }
}
