package xyz.lorvelin.gotv.ads

/** The app's banner ads. */
object BannerWrapper {
    enum class BannerSize { SMALL, LARGE }
}
