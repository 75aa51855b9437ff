/*
 * Card details value; every field, expiry month and year included, is a plain string.
 */
package com.drasalia.android.londris.models

data class CreditCard(val cardNumber: String, val provider: String, val holderName: String, val csv: String, val expirationYear: String, val expirationMonth: String)
