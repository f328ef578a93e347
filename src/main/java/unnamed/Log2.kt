package unnamed

import android.util.Log

/** The app's logger; its several names (d, i, log, debug; e, error, logException) log alike. */
object Log2 {
    private const val TAG = "GoTV"

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun d(tag: String, msg: String) = debug(tag, msg)
    fun i(tag: String, msg: String) = debug(tag, msg)
    fun log(tag: String, msg: String) = debug(tag, msg)

    fun error(t: Throwable) {
        Log.e(TAG, t.toString(), t)
    }

    fun e(e: Exception) = error(e)
    fun logException(e: Exception) = error(e)
}
