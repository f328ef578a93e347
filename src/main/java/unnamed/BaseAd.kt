package unnamed

/** A full-screen ad: an ad unit id and a listener for what happens to it. */
abstract class BaseAd {
    protected var id = ""
    protected var adListener: Listener? = null

    interface Listener {
        fun onAdOpened()
        fun onAdImpression()
        fun onAdFailed()
        fun onAdClicked()
        fun onAdClosed()
        fun onAdLoaded()
    }

    fun setAdId(id: String) {
        this.id = id
    }

    fun setListener(listener: Listener) {
        adListener = listener
    }

    abstract fun load()
    abstract fun show()
}
