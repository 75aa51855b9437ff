/*
 * A bookable time slot whose reservation time is a "yyyy-MM-dd HH:mm:ss" string. Its helpers parse
 * that string and return either the hour or an "HH:mm" label; both return an empty string when
 * parsing fails.
 */
package com.drasalia.android.londris.models

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

data class BookingHours(
    val bookingCount: Long = 0,
    val reservationTime: String = "",
    val isAvailable: Boolean = false
) : Serializable {
    fun getReservationHour(): String {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val date: Date? = try {
            // A malformed string throws a ParseException, which is caught here and turned into
            // null.
            format.parse(reservationTime)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        return if (date != null) {
            val calendar = GregorianCalendar.getInstance()
            calendar.time = date
            // HOUR_OF_DAY yields the hour without padding, so a 09:30 slot gives "9", while the
            // formatted helper gives "09:30".
            calendar.get(GregorianCalendar.HOUR_OF_DAY).toString()
        } else ""
    }

    fun getFormattedReservationHour(): String {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        val date: Date? = try {
            format.parse(reservationTime)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        return if (date != null) {
            timeFormat.format(date)
        } else ""
    }
}
