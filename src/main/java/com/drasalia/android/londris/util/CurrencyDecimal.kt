/*
 * Parses a decimal string into a BigDecimal with exactly two fractional digits.
 */
package com.drasalia.android.londris.util

import java.math.BigDecimal

class CurrencyDecimal(private val decimalString: String) {

    var value: BigDecimal

    init {
        value = try {
            BigDecimal(decimalString).setScale(2)
        } catch (e: Exception) {
            // Plain setScale(2) throws when digits would be dropped, so 1.005 lands here and
            // becomes 1.01.
            BigDecimal(decimalString).setScale(2, BigDecimal.ROUND_HALF_UP)
        }
    }

    override fun toString(): String {
        return value.toPlainString()
    }
}
