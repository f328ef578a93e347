package xyz.lorvelin.gotv.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * The app's banner slot. No ad service is reachable here, so a load gets no fill and the slot
 * stays hidden.
 */
class XyzBanner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var size = BannerWrapper.BannerSize.SMALL
    private var adUnit = ""
    private var loaded = false

    fun setSize(size: BannerWrapper.BannerSize) {
        this.size = size
    }

    /** Takes the ad unit from the config's banner settings. */
    fun setup(config: String) {
        adUnit = config
    }

    fun load(adUnit: String) {
        this.adUnit = adUnit
        load()
    }

    /** Asks for an ad; with no fill the slot is hidden. */
    fun load() {
        loaded = false
        visibility = View.GONE
    }

    fun show() {
        if (loaded) visibility = View.VISIBLE
    }

    fun destroy() {
        loaded = false
        removeAllViews()
    }
}
