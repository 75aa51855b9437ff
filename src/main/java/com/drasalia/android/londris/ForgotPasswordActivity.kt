package com.drasalia.android.londris

import android.os.Bundle

import com.drasalia.android.londris.fragments.ForgotPasswordFragment

/**
 * Opened from the login screen; the fragment closes it once the request is answered.
 */
class ForgotPasswordActivity : BaseFragmentHolderActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceContent(ForgotPasswordFragment())
    }
}
