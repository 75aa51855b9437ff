package com.drasalia.android.londris

import android.os.Bundle

import com.drasalia.android.londris.fragments.ExtendedReservationFragment

/**
 * Hosts the extended reservation (day, machines, hour); the fragment closes it when done.
 */
class ExtendedReservationActivity : BaseDrawerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContent(ExtendedReservationFragment())
    }
}
