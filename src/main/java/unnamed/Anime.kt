package unnamed

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import xyz.lorvelin.gotv.model.AnimeSource

/**
 * A movie or series of one source. Loaders and the player use the properties, the detail screen
 * the call forms (`title()`, `episodes()`, ...). [id] is also the history key ([key]).
 */
@Parcelize
data class Anime(
    val id: String,
    val name: String,
    val poster: String = "",
    var isMovie: Boolean = false,
    var score: String = "",
    var year: String = "",
    val source: AnimeSource = AnimeSource.THEMOVIEDB,
    val url: String = id,
    val link: String = id,
    var description: String = "",
    var genres: List<Genre> = emptyList(),
    var duration: String = "",
    var voteCount: String = "",
    var imdbId: String? = null,
    var trailer: String? = null,
    var episodes: List<Episode> = emptyList(),
    var suggestions: List<Anime> = emptyList(),
    var episodeText: String = "",
    var episodeCount: Int = 0,
    var totalEpisodes: Int = 0,
    var slug: String = "",
    val dataTip: String = ""
) : Parcelable {

    constructor(
        id: String, name: String, poster: String, isMovie: Boolean, score: String,
        dataTip: String, animeSource: AnimeSource
    ) : this(id, name, poster, isMovie, score, source = animeSource, dataTip = dataTip)

    val title: String get() = name

    /** TMDB's path segment for this kind of title. */
    val type: String get() = if (isMovie) "movie" else "tv"

    /** The url's path, e.g. "/watch-movie/dune-2021" for "https://host/watch-movie/dune-2021". */
    val path: String get() = url.replace("^\\w+://[^/]+".toRegex(), "")

    fun key() = id
    fun title() = name
    fun poster() = poster
    @JvmName("isMovieCall") fun isMovie() = isMovie
    fun year() = year
    fun description() = description
    fun duration() = duration
    fun source() = source
    fun imdbId() = imdbId
    fun trailer() = trailer
    fun rating() = score
    fun ratingCount() = voteCount
    fun categories(): List<Genre> = genres
    fun episodes() = episodes
    fun suggestions() = suggestions
    fun episodeCount() = episodeCount
    fun totalEpisodes() = totalEpisodes

    /** A title with an id can be looked up on its source. */
    fun isFinished() = id.isNotEmpty()

    fun loader(): BaseLoader = Sources.loader(source)

    @JvmName("putEpisodes") fun setEpisodes(list: List<Episode>) { episodes = list }
    @JvmName("putSuggestions") fun setSuggestions(list: List<Anime>) { suggestions = list }

    /** The listing of titles related to [anime]: its first genre's page. */
    fun findEntry(anime: Anime): Genre? = anime.genres.firstOrNull()
}
