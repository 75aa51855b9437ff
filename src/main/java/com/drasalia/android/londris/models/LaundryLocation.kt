/*
 * Named laundry location with an id and Android Location coordinates.
 */
package com.drasalia.android.londris.models

import android.location.Location

data class LaundryLocation(val id: Long, val name: String, val coordinates: Location)
