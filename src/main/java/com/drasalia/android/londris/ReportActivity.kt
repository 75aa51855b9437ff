package com.drasalia.android.londris

import android.os.Bundle

import com.drasalia.android.londris.fragments.ReportFragment

/**
 * Opened from the drawer; the fragment closes it once the ticket is answered.
 */
class ReportActivity : BaseDrawerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContent(ReportFragment())
    }
}
