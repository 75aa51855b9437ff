/*
 * Callbacks for the home screen's booking and purchase actions; the washer booking callback exists
 * both with and without reservation flags.
 */
package com.drasalia.android.londris.listeners

interface HomeItemClickListener {
    fun onBookWasherClicked(hasBasicReservation: Boolean, hasExtendedReservation: Boolean)
    fun onBookWasherClicked()
    fun onBuyWasherClicked()
    fun onBuyDryerClicked()
    fun onBuyLockersClicked()
    fun onBuyAddonsClicked()
    fun onBuyCoinPackageClicked()
}
