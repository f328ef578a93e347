package stubs.server

import com.google.gson.JsonObject

/** The titles the movie sites carry (data/sites.json): the TMDB data's titles, under a slug. */
object Sites {
    class Title(val slug: String, val title: String, val year: Int, val seasons: List<Int>) {
        val isMovie get() = seasons.isEmpty()
    }

    val data: JsonObject = StandInServer.json("sites.json").asJsonObject

    val titles = listOf("movies", "shows").flatMap { kind ->
        data[kind].asJsonArray.map { it.asJsonObject }.map { t ->
            Title(t["slug"].asString, t["title"].asString, t["year"].asInt, t["seasons"]?.asJsonArray?.map { it.asInt }.orEmpty())
        }
    }

    fun find(slug: String) = titles.firstOrNull { it.slug == slug }

    /** The titles whose name holds [query], in any case. */
    fun search(query: String) = titles.filter { it.title.contains(query.trim(), ignoreCase = true) }

    fun page(body: String) = Reply.text("<!DOCTYPE html><html><body>\n$body\n</body></html>")
}
