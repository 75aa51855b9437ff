package com.drasalia.android.londris.util

import kotlin.random.Random

/**
 * A request code for permission requests; FragmentActivity accepts only the lower 16 bits.
 */
fun randomInt(): Int = Random.nextInt(1, 0x10000)
