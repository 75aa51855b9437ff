/*
 * Tells cart entries apart as either a machine or an addon.
 */
package com.drasalia.android.londris.models

enum class CartItemType {
    MACHINE, ADDON
}
