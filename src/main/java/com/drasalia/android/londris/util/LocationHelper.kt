/*
 * Picks the laundry location nearest the device and turns an address into coordinates. Two
 * addresses use fixed coordinates, and all others go to the platform Geocoder.
 */
package com.drasalia.android.londris.util

import android.content.Context
import android.location.Geocoder
import android.location.Location
import com.drasalia.android.londris.models.LaundryLocation

object LocationHelper {

    fun findClosestLaundryLocation(deviceLocation: Location, locations: List<LaundryLocation>): LaundryLocation {

        // Compares straight-line distances in metres. With distances of 120 and 80, the second
        // location wins, and an empty list throws.
        val closest = locations.minByOrNull {
            logInfo("Distance to ${it.name} = ${deviceLocation.distanceTo(it.coordinates)}")
            logInfo("Calculating coordinates for: " + it.name)
            deviceLocation.distanceTo(it.coordinates)
        } ?: throw IllegalStateException("no locations")

        logInfo("Distance to (Closest laundry location): $closest")

        return closest
    }

    fun getCoordinatesFromAddress(address: String, context: Context): Location {

        val location = Location("")
        if (address == "EGLE sanatorium, Bir\u0161tonas") {
            location.apply {
                latitude = 54.6095186
                longitude = 24.0301288
            }
            return location
        }

        // Unlike the first match, this one does not return, so a geocoder result below overwrites
        // these values.
        if (address == "U\u017eupio 19, Vilnius") {
            location.apply {
                latitude = 54.6805226
                longitude = 25.2959225
            }
        }

        // Any failure is swallowed, so the location keeps whatever coordinates it already had.
        try {
            val geocoder = Geocoder(context)
            // At most one match is requested, and only the first result's coordinates are copied.
            val addresses = geocoder.getFromLocationName(address, 1)
            logInfo("Addresses:" + addresses)
            if (addresses.size > 0) {
                location.latitude = addresses[0].latitude
                location.longitude = addresses[0].longitude
            }
            logInfo("Coordinates: ${location.latitude} ${location.longitude}")
        } catch (e: Exception) {

        }
        return location
    }
}
