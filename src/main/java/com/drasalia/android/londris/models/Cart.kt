/*
 * Cart contents with the discount, VAT and price amounts held as currency decimals.
 */
package com.drasalia.android.londris.models

import com.drasalia.android.londris.util.CurrencyDecimal

data class Cart(
    val items: List<CartItem>,
    val discount: CurrencyDecimal,
    val vat: CurrencyDecimal,
    val price: CurrencyDecimal
)
