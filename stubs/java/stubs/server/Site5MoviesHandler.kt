package stubs.server

/**
 * 5Movies (5movies.to): search (/search.php?q=), a title's page (/movie/<slug>/, /tv/<slug>/; a
 * series' seasons as ul.show_season lists of "Episode N" anchors), an episode's page
 * (/tv/<slug>/s<S>e<E>/), and the hosts' links (/link/<host>/<key>), which answer the POSTed
 * "Click Here to Continue" form with a redirect to that host's player.
 */
class Site5MoviesHandler : SiteHandler {
    override val hosts = listOf("5movies.to")

    override fun handle(req: Request): Reply {
        val p = req.path.split('/').filter { it.isNotEmpty() }
        val title = p.getOrNull(1)?.let { Sites.find(it) }
        return when {
            p == listOf("search.php") -> Sites.page(Sites.search(req.query["q"].orEmpty()).joinToString("\n") {
                "<div class=\"movie-list\"><a href=\"//5movies.to/${if (it.isMovie) "movie" else "tv"}/${it.slug}/\">" +
                    "<img src=\"/posters/${it.slug}.jpg\"><h1>${it.title} (${it.year})</h1></a></div>"
            })
            p.size == 3 && p[0] == "link" && req.method == "POST" && String(req.body).contains("chtc=") ->
                Reply(302, "text/html", ByteArray(0), mapOf("Location" to PLAYERS.getValue(p[1]).replace("KEY", "5m-" + p[2])))
            p.size == 3 && p[0] == "link" -> Sites.page("<form method=\"post\"><input type=\"submit\" name=\"chtc\" value=\"Click Here to Continue\"></form>")
            title == null -> Reply.notFound()
            p.size == 2 && p[0] == "movie" && title.isMovie -> Sites.page(info(title) + links(title.slug))
            p.size == 2 && p[0] == "tv" && !title.isMovie -> Sites.page(info(title) + title.seasons.withIndex().joinToString("\n") { (i, count) ->
                "<ul class=\"show_season\" data-id=\"${i + 1}\">" + (1..count).joinToString("") {
                    "<li><a href=\"//5movies.to/tv/${title.slug}/s${i + 1}e$it/\">Episode $it</a></li>"
                } + "</ul>"
            })
            p.size == 3 && p[0] == "tv" -> {
                val (s, e) = Regex("s(\\d+)e(\\d+)").matchEntire(p[2])?.destructured ?: return Reply.notFound()
                if (title.seasons.getOrElse(s.toInt() - 1) { 0 } < e.toInt()) Reply.notFound()
                else Sites.page(info(title) + links("${title.slug}-$s-$e"))
            }
            else -> Reply.notFound()
        }
    }

    private fun info(t: Sites.Title) = "<h1>${t.title}</h1><div class=\"content-table\">Released: ${t.year}</div>\n"

    private fun links(key: String) = "<div class=\"links\">" + PLAYERS.keys.joinToString("") {
        "<ul><li class=\"link-name\">$it</li><li class=\"download\"><a href=\"/link/$it/$key\">Watch</a></li></ul>"
    } + "</div>"

    companion object {
        private val PLAYERS = mapOf("upstream.to" to "https://upstream.to/embed-KEY.html", "vidembed.io" to "https://vidembed.io/load.php?id=KEY")
    }
}
