package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * TMDB API v3 (api.themoviedb.org/3), answered from data/tmdb.json: genres, discover by genre
 * and page, search by query, lists, and a title's details, recommendations (its kind sharing a
 * genre) and videos. Every call needs an api_key.
 */
class TmdbHandler : SiteHandler {
    override val hosts = listOf("api.themoviedb.org")
    private val data = StandInServer.json("tmdb.json").asJsonObject
    private val titles = data["titles"].asJsonArray.map { it.asJsonObject }
    private val genres = data["genres"].asJsonArray
    private val pageSize = data["page_size"].asInt

    override fun handle(req: Request): Reply {
        if (req.query["api_key"].isNullOrEmpty())
            return Reply.json(error(7, "Invalid API key: You must be granted a valid key."), 401)
        val p = req.path.removePrefix("/3/").trimEnd('/').split('/')
        val page = req.query["page"]?.toIntOrNull() ?: 1
        return when {
            p == listOf("genre", "movie", "list") -> Reply.json(JsonObject().apply { add("genres", genres) })
            p == listOf("discover", "movie") -> {
                val genre = req.query["with_genres"]?.toIntOrNull()
                // With no with_genres, or one that is not a number, genre is null and no title
                // matches, so the answer is empty. TMDB's discover instead returns every movie
                // when the filter is missing.
                paged(titles.filter { kind(it) == "movie" && genreIds(it).contains(genre) }, page)
            }
            p == listOf("search", "multi") -> {
                val q = req.query["query"].orEmpty().lowercase()
                // An empty query matches every title here, since every name contains the empty
                // string. TMDB answers an empty query with no results.
                paged(titles.filter { t -> NAMES.any { t[it]?.asString?.lowercase()?.contains(q) == true } }, page)
            }
            p.size == 2 && p[0] == "list" -> data["lists"].asJsonArray.map { it.asJsonObject }
                .firstOrNull { it["id"].asString == p[1] }
                ?.let { list -> Reply.json(JsonObject().apply {
                    addProperty("id", list["id"].asString)
                    addProperty("name", list["name"].asString)
                    add("items", array(list["items"].asJsonArray.mapNotNull { id -> titles.firstOrNull { it["id"] == id } }))
                }) } ?: notFound()
            p.size in 2..3 && (p[0] == "movie" || p[0] == "tv") -> {
                val t = titles.firstOrNull { kind(it) == p[0] && it["id"].asString == p[1] } ?: return notFound()
                when (p.getOrNull(2)) {
                    null -> Reply.json(details(t))
                    "recommendations" -> paged(titles.filter { it !== t && kind(it) == kind(t) && genreIds(it).any(genreIds(t)::contains) }, page)
                    "videos" -> Reply.json(JsonObject().apply {
                        addProperty("id", t["id"].asInt)
                        add("results", t["videos"])
                    })
                    else -> notFound()
                }
            }
            else -> notFound()
        }
    }

    private fun kind(t: JsonObject) = t["media_type"].asString
    private fun genreIds(t: JsonObject) = t["genre_ids"].asJsonArray.map { it.asInt }

    /** A title as lists show it: without the detail-only fields. */
    private fun summary(t: JsonObject) = t.deepCopy().apply { DETAIL_ONLY.forEach { remove(it) } }

    private fun details(t: JsonObject) = t.deepCopy().apply {
        remove("videos")
        add("genres", array(genres.map { it.asJsonObject }.filter { genreIds(t).contains(it["id"].asInt) }))
    }

    private fun paged(list: List<JsonObject>, page: Int) = Reply.json(JsonObject().apply {
        addProperty("page", page)
        add("results", array(list.drop((page - 1) * pageSize).take(pageSize)))
        addProperty("total_pages", (list.size + pageSize - 1) / pageSize)
        addProperty("total_results", list.size)
    })

    private fun array(list: List<JsonObject>) = JsonArray().apply { list.forEach { add(summary(it)) } }

    private fun error(code: Int, message: String) = JsonObject().apply {
        addProperty("status_code", code)
        addProperty("status_message", message)
        addProperty("success", false)
    }

    private fun notFound() = Reply.json(error(34, "The resource you requested could not be found."), 404)

    companion object {
        private val NAMES = listOf("title", "name", "original_title", "original_name")
        private val DETAIL_ONLY = listOf("videos", "seasons", "next_episode_to_air", "runtime", "imdb_id")
    }
}
