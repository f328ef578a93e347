/*
 * Scrapes a movie site's HTML pages into the app's Anime, Episode and LinkPlay models. search
 * turns result cards into Anime entries whose id is the page URL. getDetails fetches that page,
 * sets the year, decides movie or series by whether season lists exist, and stores the episodes on
 * the anime. getEpisodes only returns that stored list, so it holds nothing new until getDetails
 * has run. loadLinkPlaySync fetches an episode page and emits one LinkPlay per host block. Each
 * network method catches and logs any exception, so work done before the failure stays in place.
 */
package xyz.lorvelin.gotv.api.site_5movies

import io.reactivex.ObservableEmitter
import java.net.URLEncoder
import java.util.Locale
import unnamed.Anime
import unnamed.BaseLoader
import unnamed.Episode
import unnamed.Log2
import unnamed.Site_5Movies
import unnamed.findFirst
import unnamed.findGroup
import unnamed.parse
import xyz.lorvelin.gotv.model.AnimeSource
import xyz.lorvelin.gotv.model.LinkPlay

class Site_5MoviesLoader : BaseLoader() {

    /**
     * anime.id must be the page URL that search produced. A movie gets a single Episode whose link
     * is that same URL. If parsing throws partway, the year and isMovie already set are kept, and
     * episodes keep their earlier value because they are assigned only at the end.
     */
    override fun getDetails(anime: Anime): Anime {
        try {
            val call = Site_5Movies.instance.getPage(anime.id)
            val response = call.execute()
            val body = response.body()!!
            val document = parse(body.string())
            val synopsis = document.select("div.content-table").text()
            Log2.debug("5MOVIE", synopsis)

            val synopsisYear = document.select("div.content-table").text()
            // The year is the first four-digit run in the content text, e.g. "Released 2019, 120
            // min" gives "2019".
            anime.year = synopsisYear.findFirst("\\d{4}")

            anime.isMovie = document.select("ul.show_season").isEmpty()
            val episodeList = ArrayList<Episode>()

            if (anime.isMovie) {
                episodeList.add(Episode(anime.id, ""))
            } else {

                val seasonList = document.select("ul.show_season")
                seasonList.forEach { season ->
                    val seasonNumber = season.attr("data-id")
                    season.select("a").forEach {
                        val episodeUrl = it.attr("href")
                        val episodeTitle = it.text()
                        // "Episode 12" and "Episode12" both give "12". The isNotEmpty check below
                        // drops links whose title yields an empty group.
                        val episodeNumber = episodeTitle.findGroup("Episode\\s?(\\d+)", 1)
                        val absoluteEpisodeUrl = if (episodeUrl.startsWith("//")) "https:$episodeUrl" else episodeUrl
                        if (episodeNumber.isNotEmpty()) {
                            episodeList.add(
                                Episode(
                                    absoluteEpisodeUrl,
                                    episodeNumber,
                                    season = seasonNumber.toInt(),
                                    episode = episodeNumber.toInt()
                                )
                            )
                        }
                    }
                }
            }
            anime.episodes = episodeList
        } catch (e: Exception) {
            Log2.error(e)
        }
        return anime
    }

    override fun search(keyword: String, imdbId: String): List<Anime> {
        val searchList = ArrayList<Anime>()
        try {
            // Form-encoded, so spaces become '+', e.g. "iron man" -> "iron+man", and '&' or '#' stay
            // in the keyword.
            val formattedKeyword = URLEncoder.encode(keyword, "UTF-8")
            val call = Site_5Movies.instance.search(formattedKeyword)
            val response = call.execute()
            val body = response.body()!!
            val document = parse(body.string())
            val elements = document.select("div.movie-list")
            elements.forEach {
                // A card without an a or h1 element throws here. That ends the loop, keeping only
                // the cards already added.
                var urlmovie = it.selectFirst("a").attr("href")
                // The greedy pattern removes everything from the first "(" to the last ")", e.g.
                // "Iron Man (2008)" gives "Iron Man", and "A (x) B (y)" gives "A".
                val movieName = it.selectFirst("h1").text().replace("\\(.+\\)".toRegex(), "").trim()
                urlmovie = if (urlmovie.startsWith("//")) "https:$urlmovie" else urlmovie
                // Every result is marked as a movie here. getDetails later resets isMovie from the
                // page.
                searchList.add(
                    Anime(
                        id = urlmovie,
                        name = movieName,
                        poster = "",
                        isMovie = true,
                        score = "",
                        source = this.getSource()
                    )
                )
            }
        } catch (e: Exception) {
            Log2.error(e)
        }

        return searchList
    }

    override fun getEpisodes(anime: Anime, page: Int): List<Episode> {
        return anime.episodes
    }

    override fun loadLinkPlaySync(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val url = episode.link
            val call = Site_5Movies.instance.getPage(url, anime.id)
            val response = call.execute()
            val body = response.body()!!
            val document = parse(body.string())
            document.select("div.links").select("ul").forEach { vipSource ->
                val link = Site_5Movies.baseUrl + vipSource.selectFirst("li.download").selectFirst("a")
                    .attr("href")
                val labelFull = vipSource.selectFirst("li.link-name").text()
                // Keeps the host name part before the first dot and capitalizes its first letter
                val label = "^.".toRegex().replace(labelFull.findFirst("[^\\.]+")) {
                    it.value.uppercase(Locale.getDefault())
                }
                // The link is opened as a POST with a fixed form body, and host carries the
                // full host text.
                val linkPlay = LinkPlay(
                    url = link,
                    sourceName = "[${getSource().animeSourceCode}][$label]",
                    isEmbed = true,
                    host = labelFull,
                    method = "post",
                    postData = "chtc=Click+Here+to+Continue"
                )
                // Each link goes out as its own one-item list as soon as it is built. The emitter
                // is not completed here.
                emitter.onNext(listOf(linkPlay))
            }
        } catch (e: Exception) {
            Log2.error(e)
        }
    }

    override fun getSource(): AnimeSource {
        return AnimeSource.SITE_5MOVIES
    }
}
