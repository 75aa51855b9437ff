/*
 * Shows the choice fragment. Either button opens a plain booking in OrderActivity or the extended
 * reservation screen, then finishes this activity so Back skips the choice.
 */
package com.drasalia.android.londris

import android.content.Intent
import android.os.Bundle

import com.drasalia.android.londris.fragments.ChooseReservationFragment
import com.drasalia.android.londris.models.OrderType

/**
 * Lets the user choose a basic or an extended reservation when the location offers both.
 */
class ChooseReservationActivity : BaseDrawerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContent(ChooseReservationFragment())
    }

    fun onBasicReservationClicked() {
        val intent = Intent(this, OrderActivity::class.java)
        // The same extra key and type that HomeActivity uses for a plain booking.
        intent.putExtra(HomeActivity.EXTRAS_KEY_ORDER_TYPE, OrderType.BOOK_WASHER)
        startActivity(intent)
        finish()
    }

    fun onExtendedReservationClicked() {
        startActivity(Intent(this, ExtendedReservationActivity::class.java))
        finish()
    }
}
