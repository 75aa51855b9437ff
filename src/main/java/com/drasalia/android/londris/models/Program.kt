/*
 * Holds one program's id, CurrencyDecimal price, temperature, duration, name and description as
 * plain values.
 */
package com.drasalia.android.londris.models

import com.drasalia.android.londris.util.CurrencyDecimal

data class Program(
    val id: Long,
    val price: CurrencyDecimal,
    val temperature: Int,
    val duration: Int,
    val name: String,
    val description: String
)
