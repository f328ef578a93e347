/*
 * Maps The Movie Database JSON responses to the app's Anime, Genre, Video, Episode and LinkPlay
 * models. Genre, recommendation and video lookups are wrapped in Observables that run the blocking
 * API call on subscription, emit one list unless an error occurs, and complete in every case.
 * search and getDetails block directly. parseSearchResults is the shared filter that turns a
 * result array into Anime entries. getDetails fills description, genres, movie stats, the IMDb id
 * and the episode list, building series episodes from season counts cut off at the next episode to
 * air. getEpisodes and loadLinkPlaySync then read what getDetails stored.
 */
package xyz.lorvelin.gotv.api.tmdb

import java.text.SimpleDateFormat
import org.json.JSONException
import org.json.JSONObject
import unnamed.Anime
import unnamed.AppConfig
import unnamed.BaseLoader
import unnamed.Episode
import unnamed.Genre
import unnamed.Images
import unnamed.LocaleUtils
import unnamed.Log2
import unnamed.MovieServer
import unnamed.TmdbApi
import unnamed.Video
import unnamed.findFirst
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import xyz.lorvelin.gotv.model.AnimeSource
import xyz.lorvelin.gotv.model.CategorySection
import xyz.lorvelin.gotv.model.LinkPlay

@Suppress("unused", "BlockingMethodInNonBlockingContext")
class TmdbLoader : BaseLoader() {

    /**
     * Each genre becomes its own CategorySection, and all of them share the image from
     * Images.genreImage(). On error nothing is emitted, but the stream still completes.
     */
    override fun getGenres(): Observable<List<CategorySection>> {
        return Observable.create {
            try {
                val genreList = ArrayList<CategorySection>()

                val call = TmdbApi.instance.genres(apiKey, LocaleUtils.language())
                val response = call.execute()
                val rootJson = response.body()!!

                val genres = rootJson.getJSONArray("genres")
                if (genres.length() > 0) {
                    (0 until genres.length()).forEach { index ->
                        val jSonObject = genres.getJSONObject(index)
                        genreList.add(
                                CategorySection(
                                        Genre(
                                                id = jSonObject.getInt("id").toString(),
                                                name = jSonObject.getString("name"),
                                                image = Images.genreImage(),
                                                source = AnimeSource.THEMOVIEDB
                                        )
                                )
                        )
                    }
                }

                it.onNext(genreList)
            } catch (e: Exception) {
                Log2.error(e)
            }

            it.onComplete()
        }
    }

    /**
     * anime.type and anime.id choose the details endpoint. If any read throws, fields set before
     * it stay on the returned anime.
     */
    override fun getDetails(anime: Anime): Anime {
        try {
            val call = TmdbApi.instance.details(anime.type, anime.id, apiKey, LocaleUtils.language())
            val response = call.execute()
            val rootJson = response.body()!!

            anime.description = rootJson.getString("overview")

            val genreList = ArrayList<Genre>()
            val genres = rootJson.getJSONArray("genres")
            if (genres.length() > 0) {
                (0 until genres.length()).forEach { index ->
                    val jSonObject = genres.getJSONObject(index)
                    genreList.add(
                            Genre(
                                    id = jSonObject.getInt("id").toString(),
                                    name = jSonObject.getString("name"),
                                    image = Images.genreImage(),
                                    source = AnimeSource.THEMOVIEDB
                            )
                    )
                }
            }
            anime.genres = genreList

            // runtime, vote_count and vote_average are read only for movies. A null runtime, as for
            // movies not yet released, leaves the duration unset.
            if (anime.isMovie) {
                if (!rootJson.isNull("runtime")) anime.duration = rootJson.getInt("runtime").toString() + " min"
                anime.voteCount = rootJson.getInt("vote_count").toString()
                anime.score = rootJson.getDouble("vote_average").toString()
            }
            // isNull is true both for a missing key and for a JSON null, so in either case imdbId
            // keeps its previous value.
            if (!rootJson.isNull("imdb_id")) {
                anime.imdbId = rootJson.getString("imdb_id")
            }
            val episodesList = ArrayList<Episode>()
            if (anime.isMovie) {
                // The movie's single episode points to "<MovieServer base>/imdb/<imdbId>". Without
                // an imdb_id value, the imdbId already on the anime is used.
                episodesList.add(Episode(MovieServer.baseUrl + "/imdb/" + anime.imdbId, ""))
            } else {
                parseEpisodes(anime, rootJson).forEach {
                    // The link has the form id_season_episode, e.g. id "1399", season 2, episode 5
                    // gives "1399_2_5". This is the same value parseEpisodes already passes as the
                    // first Episode argument.
                    it.link = anime.id + "_" + it.season + "_" + it.episode
                    episodesList.add(it)
                }
            }
            anime.episodes = episodesList
        } catch (e: Exception) {
            Log2.error(e)
        }

        return anime
    }

    /**
     * Only the first page of recommendations is requested.
     */
    override fun getRecommendations(anime: Anime): Observable<List<Anime>> {
        return Observable.create {
            try {
                val call =
                        TmdbApi.instance.recommendations(anime.type, anime.id, apiKey, LocaleUtils.language(), 1)
                val response = call.execute()
                val rootJson = response.body()!!

                it.onNext(parseSearchResults(rootJson).map { item ->
                    item.isMovie = anime.isMovie
                    item
                })
            } catch (e: Exception) {
                Log2.error(e)
            }

            it.onComplete()
        }
    }

    override fun getVideos(anime: Anime): Observable<List<Video>> {
        return Observable.create {
            try {
                val call =
                        TmdbApi.instance.videos(anime.type, anime.id, apiKey, LocaleUtils.language())
                val response = call.execute()
                val rootJson = response.body()!!

                val videoList = ArrayList<Video>()
                val resultsJsonArray = rootJson.getJSONArray("results")
                if (resultsJsonArray.length() > 0) {
                    (0 until resultsJsonArray.length()).forEach { index ->
                        val jSonVideo = resultsJsonArray.getJSONObject(index)
                        // Only entries whose site is exactly "YouTube" are kept, and key is that
                        // site's video key.
                        if (jSonVideo.getString("site") == "YouTube") {
                            videoList.add(
                                    Video(
                                            key = jSonVideo.getString("key"),
                                            name = jSonVideo.getString("name")
                                    )
                            )
                        }
                    }
                }

                it.onNext(videoList)
            } catch (e: Exception) {
                Log2.error(e)
            }

            it.onComplete()
        }
    }

    /**
     * A failed request or a null body yields an empty list. Errors inside the parsing are already
     * caught within parseSearchResults.
     */
    override fun search(keyword: String, imdbId: String): List<Anime> {
        var searchList: List<Anime>

        try {
            val call = TmdbApi.instance.search(apiKey, LocaleUtils.language(), keyword, 1)
            val response = call.execute()
            val rootJson = response.body()!!
            searchList = parseSearchResults(rootJson)
        } catch (e: Exception) {
            Log2.error(e)

            searchList = emptyList()
        }

        return searchList
    }

    override fun getEpisodes(anime: Anime, page: Int): List<Episode> {
        return anime.episodes
    }

    override fun loadLinkPlaySync(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        // Series episodes emit nothing here. The movie link is the one getDetails built from the
        // IMDb id. The emitter is not completed in either case.
        if (anime.isMovie) {
            val linkPlay = LinkPlay(url = episode.link, sourceName = "[${getSource().animeSourceCode}][ST]", isEmbed = true)
            emitter.onNext(listOf(linkPlay))
        }
    }

    override fun getSource(): AnimeSource {
        return AnimeSource.THEMOVIEDB
    }

    //Utils
    val apiKey by lazy {
        // The key is read from AppConfig once, on first use, per loader instance.
        AppConfig.tmdbApiKey()
    }

    companion object {
        fun parseSearchResults(rootJson: JSONObject): List<Anime> {
            val searchList = ArrayList<Anime>()

            try {
                // Reads "results" when present, otherwise "items". If neither exists, getJSONArray
                // throws, the outer catch logs it, and an empty list is returned.
                val resultsJsonArray =
                        if (!rootJson.has("results")) rootJson.getJSONArray("items") else rootJson.getJSONArray("results")

                if (resultsJsonArray.length() > 0) {
                    (0 until resultsJsonArray.length()).forEach { index ->
                        try {
                            val jSonObject = resultsJsonArray.getJSONObject(index)
                            // Entries with neither original_name nor original_title are skipped
                            // without error.
                            if (jSonObject.has("original_name") || jSonObject.has("original_title")) {
                                val id = jSonObject.getInt("id")
                                val mediaType =
                                        if (jSonObject.has("first_air_date")) "tv" else "movie"
                                val name =
                                        if (jSonObject.has("name")) jSonObject.getString("name") else jSonObject.getString(
                                                "title"
                                        )
                                val originalName =
                                        if (jSonObject.has("original_name")) jSonObject.getString(
                                                "original_name"
                                        ) else jSonObject.getString("original_title")
                                // The date falls back from first_air_date to release_date to "".
                                // An empty date excludes the entry at the check below.
                                val released =
                                        if (jSonObject.has("first_air_date")) jSonObject.getString("first_air_date") else if (jSonObject.has(
                                                        "release_date"
                                                )
                                        ) jSonObject.getString(
                                                "release_date"
                                        ) else ""
                                val year =
                                        released.findFirst(
                                                "\\d{4}"
                                        )
                                val poster =
                                        "https://image.tmdb.org/t/p/w300_and_h450_bestv2${jSonObject.getString(
                                                "poster_path"
                                        )}"
                                val score = jSonObject.getDouble("vote_average").toString()
                                val originalLanguage = jSonObject.getString("original_language")
                                val synopsis = jSonObject.getString("overview")
                                // English-language entries use the original name and others the
                                // localized one, with parentheticals stripped. For example, "en"
                                // with original_title "Alien (Director's Cut)" gives "Alien".
                                val nameFixed =
                                        (if (originalLanguage == "en") originalName else name).replace(
                                                "\\(.+\\)".toRegex(),
                                                ""
                                        ).trim()
                                val hasOriginalName = nameFixed == name

                                // Each entry has its own try, so one malformed entry (missing id, bad
                                // date, null vote_average) is skipped and the others are kept. A score
                                // starting with "0" means below 1, e.g. "0.0" is dropped and "7.2" is
                                // kept.
                                if (released.isNotEmpty() && isOlderThanThreeDays(released)) {
                                    if (isValidItem(jSonObject) &&
                                        isLanguageAllowed(originalLanguage) &&
                                        !score.startsWith("0") &&
                                        !poster.endsWith("null")
                                    ) {
                                        searchList.add(
                                            Anime(
                                                id = id.toString(),
                                                name = nameFixed,
                                                poster = poster,
                                                isMovie = mediaType == "movie",
                                                score = score,
                                                year = year,
                                                source = AnimeSource.THEMOVIEDB
                                            )
                                        )
                                    }
                                }


                            }
                        } catch (e: Exception) {
                            Log2.error(e)
                        }
                    }
                }
            } catch (e: Exception) {
                Log2.error(e)
            }

            return searchList
        }

        fun isLanguageAllowed(language: String): Boolean {
            // Only these three language codes are rejected. Every other value, including an empty
            // string, passes.
            return language != "de" && language != "ja" && language != "sv"
        }

        fun isOlderThanThreeDays(dateString: String): Boolean {
            // The date parses to local midnight, and an unparseable string throws, which skips that
            // entry in the caller's loop. Example of the window: 3*24*60*60*1000 = 259,200,000 ms,
            // which fits in an Int.
            val date = SimpleDateFormat("yyyy-MM-dd").parse(dateString)
            val threeDaysInMillis = 3 * 24 * 60 * 60 * 1000 // 3 days in milliseconds
            val currentTime = System.currentTimeMillis()
            // A future date also fails this check. An entry released today or within the last
            // three days fails too.
            return date.time < currentTime - threeDaysInMillis
        }

        fun isValidItem(item: JSONObject): Boolean {
            return true
        }
    }

    /**
     * Seasons numbered 0 or below are skipped. Only JSONException is caught here: a missing
     * air_date or episode_count stops the loop but keeps the episodes gathered so far. Other
     * exceptions reach getDetails' catch.
     */
    fun parseEpisodes(anime: Anime, rootJson: JSONObject): List<Episode> {
        val episodeList = ArrayList<Episode>()
        val nextEpisodeData = parseNextEpisode(rootJson)

        try {
            val seasons = rootJson.getJSONArray("seasons")

            if (seasons.length() > 0) {
                (0 until seasons.length()).forEach { index ->
                    val jSonSeason = seasons.getJSONObject(index)
                    val season = jSonSeason.getInt("season_number")
                    // Example: next episode S2E5 with season 2 listing 10 episodes gives all of
                    // season 1, episodes 1 to 4 of season 2, and nothing from later seasons.
                    if (season > 0) {
                        val episodeCount = jSonSeason.getInt("episode_count")
                        val airDate = jSonSeason.getString("air_date")
                        // Every episode in the season gets the season's air year as its
                        // description.
                        val year = airDate.findFirst("\\d{4}")
                        if (episodeCount > 0) {
                            // Only episodes that aired before the next scheduled one
                            (1..episodeCount).forEach { ep ->
                                if ((nextEpisodeData == null || (season < nextEpisodeData.season) || (season == nextEpisodeData.season && ep < nextEpisodeData.episode))) {
                                    episodeList.add(
                                            Episode(
                                                    anime.id + "_" + season + "_" + ep,
                                                    ep.toString(),
                                                    season = season,
                                                    episode = ep,
                                                    description = year
                                            )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            Log2.error(e)
        }

        return episodeList
    }

    /**
     * When next_episode_to_air is missing or null, getJSONObject throws. The error is logged and
     * null is returned, which makes parseEpisodes include every counted episode.
     */
    fun parseNextEpisode(rootJson: JSONObject): Episode? {
        return try {
            val jSonNextEpisode = rootJson.getJSONObject("next_episode_to_air")
            val episode = jSonNextEpisode.getInt("episode_number")
            val season = jSonNextEpisode.getInt("season_number")
            Episode("", "", season = season, episode = episode)
        } catch (e: JSONException) {
            Log2.error(e)
            null
        }
    }
}
