/*
 * Shows the reservation-type choice with the current location name and passes taps on the basic or
 * extended option to the host, which must be a ChooseReservationActivity because both click
 * handlers cast to it.
 */
package com.drasalia.android.londris.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.drasalia.android.londris.ChooseReservationActivity
import com.drasalia.android.londris.R

class ChooseReservationFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_choose_reservation, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.location_name).text = mainApplication.sessionPreferences.getLocationName()
        view.findViewById<View>(R.id.basic_reservation).setOnClickListener {
            (activity as ChooseReservationActivity).onBasicReservationClicked()
        }
        view.findViewById<View>(R.id.extended_reservation).setOnClickListener {
            (activity as ChooseReservationActivity).onExtendedReservationClicked()
        }

        // Nothing is loaded on this screen, so the progress panel is hidden as soon as the view
        // exists.
        view.findViewById<View>(R.id.progress_panel).visibility = View.GONE
    }
}
