package unnamed

import java.util.Locale

object LocaleUtils {
    /** The device language as TMDB takes it, e.g. "en-US". */
    fun language(): String = Locale.getDefault().toLanguageTag()
}

object RequestParams {
    /** Query parameters every TMDB list request carries. */
    fun defaults(): Map<String, String> = mapOf("language" to LocaleUtils.language())
}

object Images {
    /** The picture shown on a genre tile. */
    fun genreImage(): String = "https://image.tmdb.org/t/p/w500/genre.jpg"
}

object MovieServer {
    /** The embed server TMDB movie links point at: "<baseUrl>/imdb/<imdb id>". */
    const val baseUrl = "https://upstream.to"
}
