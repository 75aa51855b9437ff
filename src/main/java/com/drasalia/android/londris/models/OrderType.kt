/*
 * Pairs each order type with its available and busy drawables and an integer remoteValue, which
 * findByIntValue uses to turn an incoming number back into a constant.
 */
package com.drasalia.android.londris.models

import com.drasalia.android.londris.R

enum class OrderType(val iconAvailable: Int, val iconBusy: Int, val remoteValue: Int) {
    UNKNOWN(R.drawable.ic_circle_blank, R.drawable.ic_circle_blank, 0),
    WASHER(R.drawable.ic_washer_order, R.drawable.ic_washer_disabled, 1),
    DRYER(R.drawable.ic_dryer_order, R.drawable.ic_dryer_disabled, 2),
    ADDON(R.drawable.ic_addons, R.drawable.ic_addons, 3),
    LOCKER(R.drawable.ic_addons, R.drawable.ic_addons, 4),
    BOOK_WASHER(R.drawable.ic_washer_order, R.drawable.ic_washer_disabled, 1),
    BUY_BOOKED_MACHINE(0, 0, 0),
    COIN_PACKAGE(0, 0, 4);

    companion object {
        /**
         * Returns the first constant in declaration order with a matching remoteValue, so 1 yields
         * WASHER, 4 yields LOCKER, 0 yields UNKNOWN, and any unmatched value also yields UNKNOWN.
         */
        fun findByIntValue(value: Int): OrderType {
            values().forEach {
                if (it.remoteValue == value) return it
            }
            return UNKNOWN
        }
    }
}
