package unnamed

import android.app.Activity

/** The ad shown over the splash screen. No ad service is reachable here: every load fails. */
class SplashAd(private val activity: Activity) : BaseAd() {

    override fun load() {
        Log2.debug("SplashAd", "no ad for $id on ${activity.localClassName}")
        adListener?.onAdFailed()
    }

    /** Nothing loaded, so nothing to show. */
    override fun show() {}
}
