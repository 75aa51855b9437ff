/*
 * Immutable cart line holding a remote id, item type, name, integer amount and price.
 */
package com.drasalia.android.londris.models

import com.drasalia.android.londris.util.CurrencyDecimal

data class CartItem(val remoteId: Long, val itemType: CartItemType, val name: String, val amount: Int, val price: CurrencyDecimal)
