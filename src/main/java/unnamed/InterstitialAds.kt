/*
 * Groups the callback interface through which a full-screen ad reports its lifecycle.
 */
package unnamed

/** Full-screen ads. */
object InterstitialAds {
    interface Listener {
        fun onAdLoaded()
        fun onAdFailedToLoad()
        fun onAdOpened()
        fun onAdClosed()
        fun onAdLeftApplication()
        fun onAdClicked()
    }
}
