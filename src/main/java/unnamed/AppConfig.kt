package unnamed

/** The app's settings, read from [RemoteConfig]. */
object AppConfig {
    fun tmdbApiKey() = RemoteConfig.getString("tmdb_api_key")

    // The player's ads.
    fun shouldShowInterstitial() = RemoteConfig.getBoolean("interstitial_enabled")
    fun interstitialId() = RemoteConfig.getString("interstitial_id")
    fun isBannerEnabled() = RemoteConfig.getBoolean("banner_enabled")
    fun bannerId() = RemoteConfig.getString("banner_id")
    fun shouldShowAdOnExit() = RemoteConfig.getBoolean("ad_on_exit_enabled")

    // The detail screen's ads.
    fun isTopBannerEnabled() = RemoteConfig.getBoolean("top_banner_enabled")
    fun isBottomBannerEnabled() = RemoteConfig.getBoolean("bottom_banner_enabled")
    fun isNativeAdsEnabled() = RemoteConfig.getBoolean("native_ads_enabled")
    fun bannerConfig() = RemoteConfig.getString("banner_config")
    fun isInteractiveAdEnabled() = RemoteConfig.getBoolean("interactive_ad_enabled")
    /** The app tags (countries) the interactive ad is shown for, from a comma-separated value. */
    fun interactiveAdTags() = RemoteConfig.getString("interactive_ad_tags").split(',').map { it.trim() }
    fun interactiveAdAppId() = RemoteConfig.getString("interactive_ad_app_id")
    fun interactiveAdUnitId() = RemoteConfig.getString("interactive_ad_unit_id")
    fun interactiveAdConfig() = RemoteConfig.getString("interactive_ad_config")
}
