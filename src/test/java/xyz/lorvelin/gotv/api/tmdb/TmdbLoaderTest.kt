/*
 * Tests TmdbLoader on StandInServer's replies: genres and search, movie details with their
 * playable link, recommendations and videos, a series' episode list, and the parseSearchResults
 * rules on hand-built JSON. RemoteConfig is fetched before each test. The links helper gathers
 * every batch from loadLinkPlaySync into one list.
 */
package xyz.lorvelin.gotv.api.tmdb

import io.reactivex.Observable
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.Anime
import unnamed.Episode
import unnamed.MovieServer
import unnamed.RemoteConfig
import xyz.lorvelin.gotv.StandInTest
import xyz.lorvelin.gotv.model.LinkPlay

@RunWith(RobolectricTestRunner::class)
class TmdbLoaderTest : StandInTest() {
    private val loader = TmdbLoader()

    @Before
    fun loadConfig() = RemoteConfig.fetch(RuntimeEnvironment.getApplication()) {}

    private fun links(episode: Episode, anime: Anime) = Observable.create<List<LinkPlay>> {
        loader.loadLinkPlaySync(episode, anime, it)
        it.onComplete()
    }.toList().blockingGet().flatten()

    @Test
    fun genresAndSearch() {
        // Genres are reached through the loader of an Anime with a bare id, not through this
        // TmdbLoader.
        val genres = Anime(id = "101", name = "").loader().getGenres().blockingFirst()
        assertEquals(listOf("Action", "Drama"), genres.map { it.genre!!.name })
        assertEquals(listOf("101", "102"), loader.search("night", "").map { it.id })
        val show = loader.search("HARBOR", "").single()
        assertEquals("Harbor Lights" to false, show.title to show.isMovie)
    }

    @Test
    fun movieDetailsLinkRecommendationsAndVideos() {
        val movie = loader.getDetails(Anime(id = "101", name = "", isMovie = true))
        assertEquals(listOf("118 min", "1543", "tt0000101"), listOf(movie.duration, movie.voteCount, movie.imdbId))
        val episode = movie.episodes.single()
        // A movie gets a single episode whose link is MovieServer's base url followed by the IMDb
        // id path.
        assertEquals(MovieServer.baseUrl + "/imdb/tt0000101", episode.link)
        // no runtime yet: the rest is still read, so the movie can be played
        val unreleased = loader.getDetails(Anime(id = "105", name = "", isMovie = true))
        assertEquals(listOf("", MovieServer.baseUrl + "/imdb/tt0000105"), listOf(unreleased.duration, unreleased.episodes.single().link))
        val link = links(episode, movie).single()
        // The movie's one link is an embed named [TMDB][ST] that points at the episode link
        // itself.
        assertEquals(listOf(episode.link, "[TMDB][ST]", true), listOf(link.url, link.name, link.isEmbed))
        // 104 shares the genre but is German, so it is refused
        assertEquals(listOf("102"), loader.getRecommendations(movie).blockingFirst().map { it.id })
        assertEquals(listOf("nRunTrail01"), loader.getVideos(movie).blockingFirst().map { it.key })
    }

    @Test
    fun seriesEpisodesStopBeforeTheNextToAir() {
        val show = loader.getDetails(Anime(id = "201", name = "", isMovie = false))
        // Episode links join the show id, season and episode with underscores, and the list ends
        // at 2_2.
        assertEquals(listOf("201_1_1", "201_1_2", "201_1_3", "201_2_1", "201_2_2"), show.episodes.map { it.link })
        assertEquals(2 to "2022", show.episodes.last().season to show.episodes.last().description)
        // The series' first episode yields no links from this loader.
        assertTrue(links(show.episodes[0], show).isEmpty())
    }

    @Test
    fun parseSearchResultsRules() {
        // Item 4 is dated yesterday relative to the time the test runs. Like the German, Japanese,
        // zero-score and posterless items, it is refused.
        val yesterday = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() - 86_400_000))
        fun item(id: Int, lang: String = "en", date: String = "2019-01-01", score: Double = 7.0, poster: Any = "/p.jpg") =
            JSONObject().put("id", id).put("title", "Local (2019)").put("original_title", "Original (2019)")
                .put("release_date", date).put("original_language", lang).put("vote_average", score)
                .put("poster_path", poster).put("overview", "")
        val tv = JSONObject().put("id", 7).put("name", "Show").put("original_name", "Show").put("first_air_date", "2020-01-01")
            .put("original_language", "en").put("vote_average", 8.0).put("poster_path", "/s.jpg").put("overview", "")
        val items = listOf(item(1), item(2, lang = "de"), item(3, lang = "ja"), item(4, date = yesterday),
            item(5, score = 0.0), item(6, poster = JSONObject.NULL), item(8, lang = "fr"), tv)
        val found = TmdbLoader.parseSearchResults(JSONObject().put("results", JSONArray(items)))
        // The survivors keep their input order. The English movie takes its original title and the
        // French one its local title, each with the trailing year in parentheses removed. Only the
        // series, read from name and first_air_date, is not a movie.
        assertEquals(listOf("1", "8", "7"), found.map { it.id })
        assertEquals(listOf("Original", "Local", "Show"), found.map { it.title })
        assertEquals(listOf(true, true, false), found.map { it.isMovie })
    }
}
