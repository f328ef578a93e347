package stubs.server

import com.google.gson.JsonObject

/**
 * The ip/country API (api.myip.com): the caller's ip and country, from data/myip.json. The country
 * can be set with -Dstubs.country=XX; -Dstubs.country=none makes the API fail.
 */
class IpCountryHandler : SiteHandler {
    override val hosts = listOf("api.myip.com")

    override fun handle(req: Request): Reply {
        val answer = StandInServer.json("myip.json").asJsonObject
        val country = System.getProperty("stubs.country") ?: return Reply.json(answer)
        if (country == "none") return Reply.json(JsonObject().apply { addProperty("error", "unavailable") }, 503)
        return Reply.json(answer.apply { addProperty("country_code", country) })
    }
}
