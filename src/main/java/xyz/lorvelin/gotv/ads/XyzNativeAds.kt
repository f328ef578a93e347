package xyz.lorvelin.gotv.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The native ad slot of the detail screen. The app has no native ad network here, so a load
 * finds no ad and the slot stays hidden.
 */
class XyzNativeAds(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var removeAdsText = ""
    private var bannerConfig: String? = null

    fun setTextRemoveAds(text: String) {
        removeAdsText = text
    }

    fun setConfigBannerWhenNativeFail(config: String) {
        bannerConfig = config
    }

    fun load() {
        visibility = GONE
    }
}
