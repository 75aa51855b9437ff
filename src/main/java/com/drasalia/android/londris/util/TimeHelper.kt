/*
 * Formats a countdown given in seconds as "HH:MM:SS", or "MM:SS" when less than an hour remains.
 */
package com.drasalia.android.londris.util

import java.util.concurrent.TimeUnit

object TimeHelper {

    fun formatTimeLeft(timeLeftInSeconds: Long): String {
        val hours = TimeUnit.SECONDS.toHours(timeLeftInSeconds)
        // These are total minutes, not the minutes past the hour; the format arguments subtract
        // the whole hours and minutes. For example, 3725 s gives 1 h and 62 min, so the result is
        // 01:02:05.
        val minutes = TimeUnit.SECONDS.toMinutes(timeLeftInSeconds)

        return if (hours > 0) {
            String.format("%02d:%02d:%02d",
                hours,
                minutes - TimeUnit.HOURS.toMinutes(hours),
                timeLeftInSeconds - TimeUnit.MINUTES.toSeconds(minutes))
        } else {
            // Here hours is 0, so the subtraction does nothing: 125 s gives "02:05".
            String.format("%02d:%02d",
                minutes - TimeUnit.HOURS.toMinutes(hours),
                timeLeftInSeconds - TimeUnit.MINUTES.toSeconds(minutes))
        }
    }

}
