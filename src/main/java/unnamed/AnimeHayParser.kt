package unnamed

import org.jsoup.Jsoup
import xyz.lorvelin.gotv.model.AnimeSource

/** Reads AnimeHay's pages: title lists, a title's detail page and the episode list of its watch page. */
object AnimeHayParser {

    /** The cards of a list page (latest, search, genre): link, name, poster and "latest/total" episodes. */
    fun parseList(html: String): List<Anime> = Jsoup.parse(html).select("div.ah-col-film").map {
        val episodes = it.select("span.number-ep-film").text()
        Anime(
            id = it.selectFirst("a").attr("href"),
            name = it.select("span.name-film").text(),
            poster = it.select("img").attr("src"),
            isMovie = episodes == "Full",
            source = AnimeSource.ANIMEHAY,
            episodeText = episodes,
            episodeCount = episodes.findGroup("(\\d+)$", 1, "0").toInt()
        )
    }

    /** [anime] with its description, year and genres, and its watch page as url. */
    fun parseDetails(html: String, anime: Anime): Anime {
        val doc = Jsoup.parse(html)
        val details = doc.select("div.ah-pif-fdetails")
        return anime.copy(
            url = doc.select("a.watch").attr("href").ifEmpty { anime.url },
            description = doc.select("div.ah-pif-fcontent").text(),
            year = details.select("span.year").text(),
            genres = details.select("span.genres a").map { Genre(it.attr("href"), it.text(), source = AnimeSource.ANIMEHAY) }
        )
    }

    /** The episodes listed on a watch page: each anchor's page and its label ("1", "Full"). */
    fun parseEpisodes(html: String): List<Episode> =
        Jsoup.parse(html).select("div.ah-wf-le a").map { Episode(it.attr("href"), it.text()) }
}
