/*
 * Every field has a default, so CoinPackage() gives an "UNKNOWN" package with zero price and
 * amount.
 */
package com.drasalia.android.londris.models

import com.drasalia.android.londris.util.CurrencyDecimal

data class CoinPackage(val id: Long = 0, val name: String = "UNKNOWN", val description: String = "No description", val price: CurrencyDecimal = CurrencyDecimal("0.00"), val amount: CurrencyDecimal = CurrencyDecimal("0.00"))
