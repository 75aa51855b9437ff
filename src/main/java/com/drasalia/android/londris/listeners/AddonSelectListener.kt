package com.drasalia.android.londris.listeners

import com.drasalia.android.londris.models.Addon

/**
 * Implemented by the host of SelectAddonFragment and SelectAddonAmountFragment.
 */
interface AddonSelectListener {
    fun onAddonSelected(addon: Addon)
    fun onAmountSelected()
    fun onSkipAddons()
}
