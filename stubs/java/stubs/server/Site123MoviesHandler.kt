package stubs.server

import com.google.gson.JsonObject

/**
 * 123Movies (123movies.to): search (/search?keyword=; a series is one title per season, "<name>
 * Season N"), a title's page (/watch-movie/<slug>, /watch-tv/<slug>-season-<N>), its servers and
 * episodes as JSON HTML (/ajax/episode/list?id=<title url>), and an episode's player on a server
 * (/ajax/episode/info?id=&server=): server 12 plays on vidembed.io, server 13 on upstream.to.
 */
class Site123MoviesHandler : SiteHandler {
    override val hosts = listOf("123movies.to")

    override fun handle(req: Request): Reply {
        val p = req.path.split('/').filter { it.isNotEmpty() }
        return when (p.joinToString("/")) {
            "search" -> Sites.page("<div class=\"film-list\">" + entries().filter {
                it.name.contains(req.query["keyword"].orEmpty().trim(), ignoreCase = true)
            }.joinToString("\n") { (name, path, t) ->
                "<div class=\"item\"><a href=\"$path\" data-tip=\"/ajax/tip$path\"><img src=\"/posters/${t.slug}.jpg\"></a>" +
                    "<a class=\"name\" href=\"$path\">$name</a>${if (t.isMovie) "<span class=\"movie\">Movie</span>" else ""}</div>"
            } + "</div>")
            "ajax/episode/list" -> {
                val path = req.query["id"].orEmpty().replace(Regex("^https?://[^/]+"), "")
                val (_, _, t, season) = entries().firstOrNull { it.path == path } ?: return Reply.notFound()
                val episodes = if (t.isMovie) listOf("Full" to t.slug) else
                    (1..t.seasons[season - 1]).map { "Episode $it" to "${t.slug}-$season-$it" }
                json("html", SERVERS.keys.joinToString("\n") { server ->
                    "<div class=\"server\" data-id=\"$server\">" + episodes.joinToString("") { (name, id) ->
                        "<a href=\"$path/${name.lowercase().replace(' ', '-')}\" data-id=\"$id\">$name</a>"
                    } + "</div>"
                })
            }
            "ajax/episode/info" -> SERVERS[req.query["server"]]?.let { json("target", it.replace("KEY", "123-" + req.query["id"])) }
                ?: Reply.notFound()
            else -> entries().firstOrNull { it.path == req.path }?.let { (name, _, t) ->
                Sites.page("<h2>$name</h2><div class=\"meta\"><span>${t.year}</span> <span>HD</span></div>")
            } ?: Reply.notFound()
        }
    }

    /** Each listing: its name, page path, title and season (0 for a movie). */
    private fun entries() = Sites.titles.flatMap { t ->
        if (t.isMovie) listOf(Entry("${t.title} ${t.year}", "/watch-movie/${t.slug}", t, 0))
        else t.seasons.indices.map { Entry("${t.title} Season ${it + 1}", "/watch-tv/${t.slug}-season-${it + 1}", t, it + 1) }
    }

    private data class Entry(val name: String, val path: String, val title: Sites.Title, val season: Int)

    private fun json(key: String, value: String) = Reply.json(JsonObject().apply { addProperty(key, value) })

    companion object {
        private val SERVERS = mapOf("12" to "//vidembed.io/load.php?id=KEY", "13" to "//upstream.to/embed-KEY.html")
    }
}
