package com.drasalia.android.londris.fragments.paymenttypes

/**
 * A coin package payment type. The id is what the checkout posts; the name labels its button.
 */
data class PaymentType(val id: String, val name: String?)
