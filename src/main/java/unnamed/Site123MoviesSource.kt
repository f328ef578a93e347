/*
 * Scrapes one streaming site: search parses result items into Anime entries, fillDetails adds year
 * and slug from the detail page, getEpisodes lists episodes per server and getEpisodeLinks asks
 * for each episode's player target. The server data-id that getEpisodes stores as an Episode's
 * quality is sent back by getEpisodeLinks, so episodes must come from getEpisodes first. Each
 * method catches exceptions, logs them and returns whatever it has built so far.
 */
package unnamed

import io.reactivex.ObservableEmitter
import org.jsoup.Jsoup
import xyz.lorvelin.gotv.model.AnimeSource
import xyz.lorvelin.gotv.model.LinkPlay

class Site123MoviesSource : SiteSource() {

    override fun getEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) {
        try {
            val api = Site123MoviesApi.instance
            val listTarget = mutableListOf<LinkPlay>()
            // quality holds the server slug set in getEpisodes; a null quality throws here and is
            // only logged, so nothing is emitted.
            val response = api.episodeInfo(episode.id, episode.quality!!, episode.url).execute()
            val jObj = response.body()!!
            var target = jObj.getString("target")
            target = target.replace("^\\/\\/".toRegex(), "https://")
            if (target.contains("vidnext|vidembed".toRegex()) && target.contains("load.php")) {
                listTarget.add(LinkPlay(url = target, host = "[${animeSource.animeSourceCode}][${hostOf(target)}]", iframed = true))
            } else {
                listTarget.add(LinkPlay(url = target, host = "[${animeSource.animeSourceCode}][${hostOf(target)}]", iframed = true))
            }
            // The emitter is never completed here, and on failure it gets no value at all.
            emitter.onNext(listTarget)
        } catch (e: Exception) {
            Log2.error(e)
        }
    }

    override fun getEpisodes(anime: Anime, page: Int): List<Episode> {
        val listEpisodes = mutableListOf<Episode>()
        try {
            val response = Site123MoviesApi.instance.episodeList(anime.id, anime.url).execute()
            val jObj = response.body()!!
            val html = jObj.getString("html")
            val lis = Jsoup.parse(html).select("div.server")
            for (li in lis) {
                val slug = li.attr("data-id")
                val links = li.select("a")
                for (link in links) {
                    val href: String = Site123MoviesApi.baseUrl + link.attr("href")
                    val id = link.attr("data-id")
                    val name = link.text()
                    // The pattern skips leading zeros, so a link text of "Episode 05" matches "5".
                    val episode = name.findFirst("[1-9]\\d*")
                    listEpisodes += Episode(id = id, ep = episode, url = href, quality = slug)
                }
            }
        } catch (e: Exception) {
            Log2.error(e)
        }
        return listEpisodes
    }

    override fun search(keyword: String, imdbId: String): List<Anime> {
        val listAnimes = mutableListOf<Anime>()
        try {
            val api = Site123MoviesApi.instance
            val html: String = fetchString(api.searchPage(keyword.lowercase()))
            val lis = Jsoup.parse(html).select("div.film-list").select("div.item")
            for (li in lis) {
                val url = Site123MoviesApi.baseUrl + li.selectFirst("a").attr("href")
                val thumb = li.selectFirst("a").attr("data-tip")
                val isMovie = li.selectFirst("span.movie") != null
                var name = li.select("a.name").text()
                // Titles longer than four characters lose a trailing four-digit year, so "Show
                // 2019" becomes "Show"; a title of only four digits is kept.
                if (name.length > 4) {
                    name = name.replace("\\d{4}$".toRegex(), "").trim()
                }
                listAnimes.add(Anime(url, name, "", isMovie, "", dataTip = thumb, animeSource = animeSource))
            }
        } catch (e: Exception) {
            Log2.error(e)
        }
        return listAnimes
    }

    override val animeSource: AnimeSource
        get() = AnimeSource.SITE_123MOVIES

    override fun isSameSeason(raw: Anime, i: Int, cur: Anime): Boolean {
        val season = cur.title.findFirst("Season\\s(\\d+)")
        return if (season.isNotEmpty()) {
            // For a current title "Show Season 2", this requires episode i of raw to be season 2
            // and raw's title to be "Show".
            val currSeason = cur.title.findGroup("Season\\s(\\d+)", 1).toInt()
            val currName = cur.title.replace("Season\\s(\\d+)".toRegex(), "").trim()
            currSeason == raw.episodes[i].season && raw.title == currName
        } else {
            super.isSameSeason(raw, i, cur)
        }
    }

    override fun fillDetails(anime: Anime): Anime {
        try {
            val api = Site123MoviesApi.instance
            val html: String = fetchString(api.detailPage(anime.path))
            val body = Jsoup.parse(html).select("div.meta")
            val text = body.text()
            // The year is the first four-digit run in the meta text, and the slug is the path
            // segment after the one starting with watch, e.g. abc in /watch-show/abc/1.
            anime.year = text.findFirst("\\d{4}")
            anime.slug = anime.url.findGroup("watch[^\\/]+\\/([^\\/]+)", 1)
        } catch (e: Exception) {
            Log2.error(e)
        }
        // The same Anime is mutated and returned, even when parsing failed part way.
        return anime
    }
}
