package com.drasalia.android.londris

import android.os.Bundle

import com.drasalia.android.londris.fragments.PayzeeFragment

/**
 * The web payment page of a coin package checkout; the fragment polls the payment status.
 */
class PayzeeActivity : BaseDrawerActivity() {

    companion object {
        val EXTRA_KEY_URL = "url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContent(PayzeeFragment.newInstance(intent.getStringExtra(EXTRA_KEY_URL) ?: ""))
    }
}
