package stubs.server

import com.google.gson.JsonObject

/**
 * AnimeHay (animehay.tv, ch.animehay.tv), from data/sites.json's "animehay": the latest-updates
 * page with the category menu, search, genre and year lists, a title's info page, its watch pages
 * (episode list, a z-links script, the player's embed url), the embed page, its parseUrl API
 * (HLS "cb" and MP4 "formats") and the media behind them. A title with no episodes is a movie
 * ("Full").
 */
class AnimeHayHandler : SiteHandler {
    override val hosts = listOf("animehay.tv", "ch.animehay.tv")
    private val data = Sites.data["animehay"].asJsonObject
    private val genres = data["genres"].asJsonArray.map { it.asJsonObject }.associate { it["slug"].asString to it["name"].asString }
    private val titles = data["titles"].asJsonArray.map { it.asJsonObject }
    /**
     * Every poster under /images gets this one placeholder PNG, whatever the title. The site
     * itself serves each title's own picture.
     */
    private val png = StandInServer.dataFile("placeholder.png").readBytes()

    override fun handle(req: Request): Reply {
        val p = req.path.split('/').filter { it.isNotEmpty() }
        val arg = p.getOrNull(1).orEmpty().removeSuffix(".html").removeSuffix(".js")
        return when (p.firstOrNull()) {
            "phim-moi-cap-nhap" -> Sites.page(menu() + list(titles))
            "tim-kiem" -> Sites.page(list(titles.filter { it["title"].asString.contains(req.query["q"].orEmpty().trim(), true) }))
            "the-loai" -> Sites.page(list(titles.filter { t -> t["genres"].asJsonArray.any { it.asString == arg } }))
            "nam" -> Sites.page(list(titles.filter { it["year"].asString == arg }))
            "images" -> Reply(200, "image/png", png)
            "thong-tin-phim" -> title(arg)?.let { t ->
                Sites.page("<div class=\"ah-pif-fname\"><h1>${t["title"].asString}</h1></div><div class=\"ah-pif-fdetails\">" +
                    "<span class=\"genres\">" + t["genres"].asJsonArray.joinToString(", ") {
                        "<a href=\"$HOME/the-loai/${it.asString}\">${genres[it.asString]}</a>"
                    } + "</span> <span class=\"year\">${t["year"].asString}</span></div>" +
                    "<div class=\"ah-pif-fcontent\">${t["description"].asString}</div>" +
                    "<a class=\"watch\" href=\"$HOME/xem-phim/$arg-tap-${episodes(t).first()}.html\">Xem phim</a>")
            }
            "xem-phim" -> title(arg.substringBefore("-tap-"))?.let { t ->
                val id = arg.replace("-tap-", "-")
                Sites.page("<div class=\"ah-wf-le\"><ul>" + episodes(t).joinToString("") {
                    "<li><a href=\"$HOME/xem-phim/${t["slug"].asString}-tap-$it.html\">${it.replaceFirstChar(Char::uppercase)}</a></li>"
                } + "</ul></div>\n<script rel=\"nofollow\" src=\"$HOME/ajax/zlinks/$id.js\"></script>\n" +
                    "<script>var embed = \"http://ch.animehay.tv/embed/$id\";</script>")
            }
            "ajax" -> Reply.text("var zlinks = {\"z360\":\"${mp4(p[2].removeSuffix(".js"), 360)}\",\"z480\":\"\"," +
                "\"z720\":\"${mp4(p[2].removeSuffix(".js"), 720)}\",\"z1080\":\"\"};\n", "application/javascript")
            "embed" -> Sites.page("<script>var sources = [{\"url\":\"$arg\",\"burl\":\"bk-$arg\",\"purl\":\"pr-$arg\"}];</script>")
            "content" -> {
                val id = req.query["item_id"].orEmpty()
                Reply.json(JsonObject().apply {
                    add("cb", JsonObject().apply { addProperty("720", "https://upstream.to/hls/ah-$id/master.m3u8") })
                    add("formats", JsonObject().apply { for (q in listOf(360, 720)) addProperty("$q", mp4(id, q)) })
                })
            }
            "media" -> Media.file(p[2], p[1])
            else -> null
        } ?: Reply.notFound()
    }

    private fun title(slug: String) = titles.firstOrNull { it["slug"].asString == slug }

    /** Episode labels as the watch page's urls carry them: "1".."N", or "full" for a movie. */
    private fun episodes(t: JsonObject) = t["episodes"].asInt.let { n -> if (n == 0) listOf("full") else (1..n).map { "$it" } }

    private fun mp4(id: String, q: Int) = "http://ch.animehay.tv/media/ah-$id/clip.mp4?q=$q"

    private fun list(items: List<JsonObject>) = "<div class=\"ah-row-film\">" + items.joinToString("\n") { t ->
        val n = t["episodes"].asInt
        "<div class=\"ah-col-film\"><div class=\"ah-pad-film\"><a href=\"$HOME/thong-tin-phim/${t["slug"].asString}.html\">" +
            "<div class=\"ah-poster-film\"><img src=\"$HOME/images/${t["slug"].asString}.jpg\"></div>" +
            "<span class=\"number-ep-film\">${if (n == 0) "Full" else "$n/$n"}</span><span class=\"name-film\">${t["title"].asString}</span></a></div></div>"
    } + "</div>"

    private fun menu() = "<ul class=\"nav\"><ul class=\"ah-ulsm\">" +
        "<li><a class=\"non-routed\">Thể loại</a></li><ul class=\"ah-ulsm\">" + genres.entries.joinToString("") {
            "<li><a href=\"$HOME/the-loai/${it.key}\">${it.value}</a></li>"
        } + "</ul><li><a class=\"non-routed\">Năm</a></li><ul class=\"ah-ulsm\">" +
        titles.map { it["year"].asString }.distinct().sorted().joinToString("") { "<li><a href=\"$HOME/nam/$it\">$it</a></li>" } +
        "</ul></ul></ul>"

    companion object {
        private const val HOME = "http://animehay.tv"
    }
}
