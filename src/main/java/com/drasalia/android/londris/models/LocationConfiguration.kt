package com.drasalia.android.londris.models

/**
 * Available location configuration
 */
data class LocationConfiguration(
    val hasDetergents: Boolean = false,
    val hasWashers: Boolean = false,
    val hasDryers: Boolean = false,
    val hasBasicReservation: Boolean = false,
    val hasExtendedReservation: Boolean = false,
    val hasExternalLockers: Boolean = false,
    val hasWashCoins: Boolean = false,
)
