package com.drasalia.android.londris.listeners

import com.drasalia.android.londris.models.CoinPackage

/**
 * Implemented by the host of SelectCoinPackageFragment.
 */
interface CoinPackageSelectListener {
    fun onCoinPackageSelected(coinPackage: CoinPackage)
}
