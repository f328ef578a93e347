package unnamed

/**
 * The user agent the player's data sources send: a phone browser's, or a desktop browser's for
 * links that name their own.
 */
object UserAgents {
    private const val MOBILE = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/91.0 Mobile Safari/537.36"
    private const val DESKTOP = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/91.0 Safari/537.36"

    fun get(mobile: Boolean = true) = if (mobile) MOBILE else DESKTOP
}
