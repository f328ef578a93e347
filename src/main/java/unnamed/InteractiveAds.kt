package unnamed

import android.app.Activity
import android.os.Handler
import android.os.Looper

/** Told how loading an interactive ad went. */
interface InteractiveListener {
    fun onFailed(code: Int, msg: String)
    fun onLoaded()
}

/**
 * Loads the interactive ad of a placement. The interactive ad library here (stubs/) has no ads,
 * so every load ends in no fill.
 */
class InteractiveAds private constructor() {

    fun load(activity: Activity, appId: String, unitId: String, listener: InteractiveListener) {
        Handler(Looper.getMainLooper()).post { listener.onFailed(NO_FILL, "No fill") }
    }

    companion object {
        const val NO_FILL = 3
        private val instance = InteractiveAds()

        fun getInstance() = instance
    }
}
