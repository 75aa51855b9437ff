/*
 * Wraps a Google API client for the fused location provider and reports location changes to a
 * single listener. connect and disconnect drive the client. Once connected, the last known
 * location is read into lastLocation and the listener is told; the same happens for each location
 * passed to onLocationChanged. Listeners read lastLocation after the callback, and it can still be
 * null.
 */
package com.drasalia.android.londris.util

import android.content.Context
import android.location.Location
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationServices

class DeviceLocationManager(context: Context, private val deviceLocationChangeListener: LocationChangeListener):
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private val googleApiClient = GoogleApiClient.Builder(context)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build()
    /**
     * Null until onConnected reads it: the client can't be asked before it is connected.
     */
    var lastLocation: Location? = null
        private set

    fun connect() {
        // reconnect closes any current connection before opening a new one, so connect can be
        // called again.
        googleApiClient.reconnect()
    }

    fun disconnect() {
        googleApiClient.disconnect()
    }

    override fun onConnected(connectionHint: Bundle?) {
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
        logInfo("DeviceLocationManager: onConnected. LastLocation: $lastLocation")
        deviceLocationChangeListener.onDeviceLocationChanged()
    }

    override fun onConnectionSuspended(cause: Int) {
        logInfo("Google API client connection suspended.")
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        // A failure is only logged, and the listener is not called.
        logError("Connection to Google API client failed.")
    }

    override fun onLocationChanged(location: Location) {
        lastLocation = location
        deviceLocationChangeListener.onDeviceLocationChanged()
    }

    interface LocationChangeListener {
        fun onDeviceLocationChanged()
    }
}
