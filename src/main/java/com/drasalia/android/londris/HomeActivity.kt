/*
 * Hosts the home fragment and turns its button callbacks into launches of OrderActivity with an
 * OrderType extra, or into the reservation screens. Each creation asks for fine location
 * permission. When it is granted, the result is passed on to the fragment in the content area if
 * that fragment implements PermissionGrantedListener. The home fragment itself is only added on a
 * first creation.
 */
package com.drasalia.android.londris

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import com.drasalia.android.londris.fragments.HomeFragmentWithLocations
import com.drasalia.android.londris.listeners.HomeItemClickListener
import com.drasalia.android.londris.listeners.PermissionGrantedListener
import com.drasalia.android.londris.models.OrderType
import com.drasalia.android.londris.util.PermissionHelper

/**
 * Home screen: the locations and buy buttons of HomeFragmentWithLocations. Every button opens
 * OrderActivity with its order type, except the reservation choice and the extended reservation.
 */
class HomeActivity : BaseDrawerActivity(), HomeItemClickListener {

    companion object {
        /**
         * Read by OrderActivity; ChooseReservationActivity uses it too.
         */
        val EXTRAS_KEY_ORDER_TYPE = "order_type"
        /**
         * Matched in onRequestPermissionsResult to recognise this request.
         */
        val LOCATION_PERMISSION_CODE = 10
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity (e.g. after a language change) keeps the screen it showed.
        if (savedInstanceState == null) replaceContent(HomeFragmentWithLocations())
        PermissionHelper.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull treats an empty result, as from an interrupted request, as not granted
        // instead of throwing.
        if (requestCode == LOCATION_PERMISSION_CODE && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            (supportFragmentManager.findFragmentById(R.id.content_holder) as? PermissionGrantedListener)
                ?.onLocationPermissionGranted()
        }
    }

    /**
     * With both kinds offered the user chooses; with one, that kind opens directly.
     */
    override fun onBookWasherClicked(hasBasicReservation: Boolean, hasExtendedReservation: Boolean) {
        // For example, basic true with extended false, or both false, falls to else and opens a
        // plain booking.
        when {
            hasBasicReservation && hasExtendedReservation ->
                startActivity(Intent(this, ChooseReservationActivity::class.java))
            hasExtendedReservation ->
                startActivity(Intent(this, ExtendedReservationActivity::class.java))
            else -> startOrder(OrderType.BOOK_WASHER)
        }
    }

    /**
     * This overload takes no flags and always goes straight to a plain booking.
     */
    override fun onBookWasherClicked() {
        startOrder(OrderType.BOOK_WASHER)
    }

    override fun onBuyWasherClicked() {
        startOrder(OrderType.WASHER)
    }

    override fun onBuyDryerClicked() {
        startOrder(OrderType.DRYER)
    }

    override fun onBuyLockersClicked() {
        startOrder(OrderType.LOCKER)
    }

    override fun onBuyAddonsClicked() {
        startOrder(OrderType.ADDON)
    }

    override fun onBuyCoinPackageClicked() {
        startOrder(OrderType.COIN_PACKAGE)
    }

    private fun startOrder(orderType: OrderType) {
        val intent = Intent(this, OrderActivity::class.java)
        intent.putExtra(EXTRAS_KEY_ORDER_TYPE, orderType)
        startActivity(intent)
    }
}
