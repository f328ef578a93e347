package stubs.server

/** TMDB's image host: every picture is the same small placeholder PNG. */
class TmdbImageHandler : SiteHandler {
    override val hosts = listOf("image.tmdb.org")
    private val png = StandInServer.dataFile("placeholder.png").readBytes()

    override fun handle(req: Request) = Reply(200, "image/png", png)
}
