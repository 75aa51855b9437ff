package com.drasalia.android.londris

import android.os.Bundle

import com.drasalia.android.londris.fragments.RememberFragment

/**
 * Shows the started machines after a successful start.
 */
class RememberActivity : BaseDrawerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContent(RememberFragment())
    }
}
