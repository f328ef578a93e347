package unnamed

import android.content.Context

/** The app's ads on leaving the player: no ad service here, so only who hears about them is kept. */
class AdManager private constructor() {
    var callback: InterstitialAds.Listener? = null

    fun release() {
        callback = null
    }

    companion object {
        private val instance = AdManager()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
