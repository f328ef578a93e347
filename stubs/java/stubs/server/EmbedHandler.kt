package stubs.server

import java.util.Base64

/**
 * The embed hosts the sites' players live on, and the media behind them. upstream.to: player
 * pages (/imdb/<imdb id>, /embed-<key>.html) carrying a packed eval() script (data/upstream-packed.js)
 * whose sources name an HLS master playlist. vidembed.io: player pages (/load.php?id=<key>) whose
 * packed script (data/juicy-packed.js) comes base64-encoded in a JuicyCodes.Run("...") call, naming
 * an MP4 and subtitle tracks. In the scripts and the master playlist, KEY becomes the page's key.
 */
class EmbedHandler : SiteHandler {
    override val hosts = listOf("upstream.to", "vidembed.io")
    private val upstream = StandInServer.dataFile("upstream-packed.js").readText().trim()
    private val juicy = StandInServer.dataFile("juicy-packed.js").readText().trim()

    override fun handle(req: Request): Reply {
        val p = req.path.split('/').filter { it.isNotEmpty() }
        return when {
            req.host == "upstream.to" && p.size == 2 && p[0] == "imdb" -> upstreamPage(p[1])
            req.host == "upstream.to" && p.size == 1 && p[0].matches(Regex("embed-.+\\.html")) ->
                upstreamPage(p[0].removePrefix("embed-").removeSuffix(".html"))
            p == listOf("load.php") && req.query["id"] != null -> {
                val payload = Base64.getEncoder().encodeToString(juicy.replace("KEY", req.query["id"]!!).toByteArray())
                Sites.page("<div id=\"player\"></div><script>JuicyCodes.Run(\"${payload.chunked(60).joinToString("\"+\"")}\");</script>")
            }
            p.size == 3 && (p[0] == "hls" || p[0] == "media") -> Media.file(p[2], p[1])
            p.size == 2 && p[0] == "subs" -> Media.file("subs." + p[1].substringAfterLast('.'), "")
            else -> Reply.notFound()
        }
    }

    private fun upstreamPage(key: String) =
        Sites.page("<div id=\"vplayer\"></div>\n<script type='text/javascript'>${upstream.replace("KEY", key)}</script>")
}

/** The media files (data/media/<name>), the same for every key; the master playlist names its key's variants. */
object Media {
    private val types = mapOf("m3u8" to "application/vnd.apple.mpegurl", "ts" to "video/mp2t", "mp4" to "video/mp4",
        "srt" to "application/x-subrip", "xml" to "application/ttml+xml")

    fun file(name: String, key: String): Reply {
        val file = StandInServer.dataFile("media/$name")
        val type = types[name.substringAfterLast('.')]
        if (!file.isFile || type == null) return Reply.notFound()
        val bytes = if (name == "master.m3u8") file.readText().replace("KEY", key).toByteArray() else file.readBytes()
        return Reply(200, type, bytes)
    }
}
