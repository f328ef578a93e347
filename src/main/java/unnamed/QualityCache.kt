package unnamed

import android.os.SystemClock

/** When the current episode's quality list last grew; cleared when another episode or title loads. */
class QualityCache {
    var updatedAt = 0L
        private set

    fun update() {
        updatedAt = SystemClock.elapsedRealtime()
    }

    fun reset() {
        updatedAt = 0L
    }
}
