package unnamed

import android.app.Activity

/**
 * A full-screen ad for one ad unit. No ad service is reachable here, so a load gets no fill: the
 * listener hears onAdFailedToLoad and nothing is ever shown.
 */
class InterstitialAdWrapper(private val activity: Activity) {
    private var listener: InterstitialAds.Listener? = null
    private var adUnit = ""
    private var loaded = false

    fun setListener(listener: InterstitialAds.Listener) {
        this.listener = listener
    }

    fun setAdUnit(adUnit: String) {
        this.adUnit = adUnit
    }

    fun load() {
        loaded = false
        listener?.onAdFailedToLoad()
    }

    fun isLoaded() = loaded

    fun show() {
        if (!loaded) return
        listener?.onAdOpened()
    }
}
