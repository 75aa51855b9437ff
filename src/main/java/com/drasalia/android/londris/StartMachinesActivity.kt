/*
 * Hands the top-up success flag from its intent to StartMachinesFragment; a missing extra counts
 * as false.
 */
package com.drasalia.android.londris

import android.os.Bundle

import com.drasalia.android.londris.fragments.StartMachinesFragment

/**
 * Starts the cart's machines, or first confirms a successful top-up.
 */
class StartMachinesActivity : BaseDrawerActivity() {

    companion object {
        val EXTRA_KEY_TOP_UP_SUCCESS = "top_up_success"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContent(StartMachinesFragment.newInstance(intent.getBooleanExtra(EXTRA_KEY_TOP_UP_SUCCESS, false)))
    }
}
