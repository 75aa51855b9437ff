/*
 * Holds two lists of machines, split into simple and extended bookings.
 */
package com.drasalia.android.londris.models

data class Bookings(
    val simple: List<Machine>,
    val extended: List<Machine>
)
