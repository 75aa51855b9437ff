/*
 * Runs a two-step add-on choice: it first shows a selection fragment, then replaces it with an
 * amount fragment for the chosen add-on. It finishes with a result code. The code depends on
 * whether the user picked an amount or skipped, and on the only-addon extra.
 */
package com.drasalia.android.londris

import android.app.Activity
import android.os.Bundle

import com.drasalia.android.londris.fragments.SelectAddonAmountFragment
import com.drasalia.android.londris.fragments.SelectAddonFragment
import com.drasalia.android.londris.listeners.AddonSelectListener
import com.drasalia.android.londris.models.Addon

class SelectAddonActivity : BaseDrawerActivity(), AddonSelectListener {

    companion object {
        val EXTRA_KEY_FRAGMENT_NAME = "fragment_name"
        val EXTRA_ONLY_ADDON = "only_addon"
        /**
         * Custom result code, distinct from RESULT_OK, returned only when add-ons are skipped in
         * only-addon mode.
         */
        val RESULT_NO_ADDONS = 101
    }

    /**
     * Read lazily from the launching intent on first use, which happens in onSkipAddons; it
     * defaults to false.
     */
    val onlyBuyAddon by lazy{ intent.getBooleanExtra(EXTRA_ONLY_ADDON, false) }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, so the fragment never receives null.
        val fragmentName = intent.getStringExtra(EXTRA_KEY_FRAGMENT_NAME) ?: ""
        replaceContent(SelectAddonFragment(fragmentName))
    }

    override fun onAddonSelected(addon: Addon) {
        replaceContent(SelectAddonAmountFragment(addon))
    }

    override fun onAmountSelected() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onSkipAddons() {
       // With the flag false, skipping ends exactly as choosing an amount does, with RESULT_OK.
       if (onlyBuyAddon){
           setResult(RESULT_NO_ADDONS)
           finish()
       }
       else {
           setResult(Activity.RESULT_OK)
           finish()
       }
    }
}
