package unnamed

import android.os.SystemClock

/** Lists kept in memory per tag, with the time they were stored. */
object CacheStore {
    private class Entry(val items: List<Any?>, val time: Long)

    private val entries = HashMap<String, Entry>()

    @Synchronized
    fun <T> store(tag: String, items: ArrayList<T>) {
        entries[tag] = Entry(ArrayList(items), SystemClock.elapsedRealtime())
    }

    /** The items stored under [tag], or [default] when there are none. */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> tryGet(tag: String, default: ArrayList<T>): ArrayList<T> =
        entries[tag]?.let { ArrayList(it.items as List<T>) } ?: default

    /** True when nothing is stored under [tag] or it was stored more than [duration] ms ago. */
    @Synchronized
    fun isCacheExpired(tag: String, duration: Long): Boolean {
        val entry = entries[tag] ?: return true
        return SystemClock.elapsedRealtime() - entry.time > duration
    }
}
