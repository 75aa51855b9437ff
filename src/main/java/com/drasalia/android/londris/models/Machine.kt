/*
 * Holds one machine's state as a Serializable data class and derives its display from it: when
 * isAvailable or isReservedForMe is set, icon takes its OrderType's available drawable and getTint
 * the enabled colour; otherwise the busy drawable and disabled colour are used.
 */
package com.drasalia.android.londris.models

import android.content.Context
import androidx.core.content.ContextCompat
import com.drasalia.android.londris.R
import java.io.Serializable

data class Machine(
    val id: Long = 0,
    val name: String = "UNKNOWN",
    val size: String = "UNKNOWN",
    val isBroken: Boolean = false,
    val isAvailable: Boolean = false,
    val isBusy: Boolean = false,
    val isReserved: Boolean = false,
    val isReservedForMe: Boolean = false,
    val statusName: String = "UNKNOWN",
    val secLeft: Int = 0,
    val type: OrderType,
    val showTimeLeft: Boolean = false,
    val manufacturer: String = "",
    val hasExtraReservation: Boolean = false,
    val hasExtraReservationForMe: Boolean = false,
    val extraReservationTime: String = "",
) : Serializable {

    val icon: Int
        get() = if (isAvailable || isReservedForMe) {
            type.iconAvailable
        } else {
            type.iconBusy
        }

    fun getTint(context: Context) = if (isAvailable || isReservedForMe) {
        ContextCompat.getColor(context, R.color.buttons_home)
    } else {
        ContextCompat.getColor(context, R.color.machine_disabled)
    }

    /**
     * Joins name and size with one space, so a machine left at its defaults reads "UNKNOWN
     * UNKNOWN".
     */
    val fullName: String
        get() = "$name $size"
}
