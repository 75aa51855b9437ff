package com.drasalia.android.londris.listeners

/**
 * Told by its activity when the location permission has been granted.
 */
interface PermissionGrantedListener {
    fun onLocationPermissionGranted()
}
