package com.drasalia.android.londris

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Says what was booked: for an extended reservation the date and hour, and the booked machines'
 * names in both kinds (the text to add, led by a period).
 */
class BookingConfirmationActivity : BaseDrawerActivity() {

    companion object {
        val EXTRA_KEY_IS_EXTENDED_RESERVATION = "is_extended_reservation"
        val EXTRA_KEY_EXTENDED_RESERVATION_DATE = "extended_reservation_date"
        val EXTRA_KEY_EXTENDED_RESERVATION_TEXT_TO_ADD = "extended_reservation_text_to_add"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val translations = mainApplication.translations
        val isExtended = intent.getBooleanExtra(EXTRA_KEY_IS_EXTENDED_RESERVATION, false)
        val date = intent.getStringExtra(EXTRA_KEY_EXTENDED_RESERVATION_DATE) ?: ""
        val textToAdd = intent.getStringExtra(EXTRA_KEY_EXTENDED_RESERVATION_TEXT_TO_ADD) ?: ""

        setToolbarTitle(translations["booking_confirmation"])
        val view = layoutInflater.inflate(R.layout.activity_booking_confirmation,
            findViewById<ViewGroup>(R.id.content_holder), true)
        view.findViewById<TextView>(R.id.booking_confirmation_text).text =
            if (isExtended) "${translations["extended_reservation_success"]} $date$textToAdd"
            else "${translations["reservation_success"]}$textToAdd"
        view.findViewById<View>(R.id.button_ok).setOnClickListener { finish() }
        // A screen opened from the drawer takes the confirmation's place.
        val confirmation = (view as ViewGroup).getChildAt(0)
        supportFragmentManager.addFragmentOnAttachListener { _, _ -> view.removeView(confirmation) }
    }
}
