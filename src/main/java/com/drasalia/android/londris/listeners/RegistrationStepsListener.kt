package com.drasalia.android.londris.listeners

/**
 * Implemented by the host of the create-account steps: step 1 registers, step 2 confirms the SMS
 * code.
 */
interface RegistrationStepsListener {
    fun onStep1Completed()
    fun onStep2Completed()
}
