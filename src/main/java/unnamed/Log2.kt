/*
 * Logs debug text under a given tag, and throwables with stack traces under one tag.
 */
package unnamed

import android.util.Log

/** The app's logger. */
object Log2 {
    private const val TAG = "GoTV"

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun error(t: Throwable) {
        Log.e(TAG, t.toString(), t)
    }
}
