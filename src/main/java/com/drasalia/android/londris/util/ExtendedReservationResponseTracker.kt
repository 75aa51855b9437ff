/*
 * Tracks a batch of parallel requests. requestActivation must run first to set up the counters and
 * call activate. Each finished request calls requestDeactivation, and deactivate runs when the
 * countdown reaches zero.
 */
package com.drasalia.android.londris.util

import java.util.concurrent.atomic.AtomicInteger

class ExtendedReservationResponseTracker(private val activate: () -> Unit,
                                                  private val deactivate: () -> Unit) {

    private lateinit var counter: AtomicInteger
    private lateinit var counterSuccess: AtomicInteger
    private lateinit var counterError: AtomicInteger
    private lateinit var successMachineNames: ArrayList<String>

    fun requestActivation(requestsCount: Int) {
        counter = AtomicInteger(requestsCount)
        counterSuccess = AtomicInteger(0)
        counterError = AtomicInteger(0)
        successMachineNames = ArrayList()

        activate()
    }

    fun requestDeactivation() {
        // With requestActivation(3), the third call reaches 0 and deactivates. Further calls push
        // the counter negative and never fire again.
        if (counter.decrementAndGet() == 0) {
            deactivate()
        }
    }

    fun gotAnySuccess(): Boolean {
        return counterSuccess.get() > 0
    }

    fun addError() {
        counterError.incrementAndGet()
    }

    fun addSuccess(machineName: String?) {
        counterSuccess.incrementAndGet()
        machineName?.run { successMachineNames.add(this) }
    }

    fun getSuccessMachines(): ArrayList<String> {
        // Returns the live list, which the next requestActivation replaces.
        return successMachineNames
    }
}
