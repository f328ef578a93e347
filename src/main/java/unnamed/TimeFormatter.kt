/*
 * Turns playback positions into clock text and leaves out the hour field below one hour.
 */
package unnamed

import java.util.Locale

object TimeFormatter {
    /** A playback time: 75,000 ms gives "01:15", 3,725,000 ms gives "1:02:05". */
    fun format(ms: Long): String {
        // Integer division drops the leftover milliseconds, so 1,999 ms shows as "00:01".
        val total = ms / 1000
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }
}
