/*
 * Hands the two error flags from its intent to ErrorApiFragment. A missing extra counts as false,
 * so a plain launch passes false twice.
 */
package com.drasalia.android.londris

import android.os.Bundle

import com.drasalia.android.londris.fragments.ErrorApiFragment

/**
 * Shows a failed payment or a failed machine start.
 */
class ErrorApiActivity : BaseDrawerActivity() {

    companion object {
        val EXTRA_KEY_PAYMENT_ERROR = "payment_error"
        val EXTRA_KEY_START_MACHINES_ERROR = "start_machines_error"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContent(ErrorApiFragment.newInstance(
            intent.getBooleanExtra(EXTRA_KEY_PAYMENT_ERROR, false),
            intent.getBooleanExtra(EXTRA_KEY_START_MACHINES_ERROR, false)))
    }
}
