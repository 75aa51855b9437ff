/*
 * Purchasable addon with its price and amount; the defaults let it be built from only some fields.
 */
package com.drasalia.android.londris.models

import com.drasalia.android.londris.util.CurrencyDecimal

data class Addon(
    val id: Long = 0,
    val name: String = "UNKNOWN",
    val price: CurrencyDecimal = CurrencyDecimal("0.00"),
    val description: String = "No description",
    val amount: Int = 0
)
