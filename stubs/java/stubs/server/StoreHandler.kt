package stubs.server

/**
 * The store's app pages (play.google.com/store/apps/details?id=...), with each app's name and
 * current version from data/store.json; -Dstubs.store.version sets the version shown.
 */
class StoreHandler : SiteHandler {
    override val hosts = listOf("play.google.com")

    override fun handle(req: Request): Reply {
        val app = StandInServer.json("store.json").asJsonObject[req.query["id"] ?: ""]?.asJsonObject
        if (req.path != "/store/apps/details" || app == null) return Reply.notFound()
        val version = System.getProperty("stubs.store.version") ?: app["version"].asString
        return Reply.text("<html><body><h1>${app["title"].asString}</h1><div><div>Current Version</div>" +
                "<span><div><span>$version</span></div></span></div></body></html>")
    }
}
