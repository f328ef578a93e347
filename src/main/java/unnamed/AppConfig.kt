package unnamed

typealias ApiConfig = AppConfig

/** The app's settings, read from [RemoteConfig]. */
object AppConfig {
    fun tmdbApiKey() = RemoteConfig.getString("tmdb_api_key")
    fun getApiKey() = tmdbApiKey()
}
