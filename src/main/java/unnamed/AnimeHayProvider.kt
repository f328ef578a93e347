/*
 * Scrapes an anime website and maps its pages into the app's Anime, Episode, CategorySection and
 * LinkPlay models. Companion functions push results into RxJava emitters, and the overriding
 * properties and getRelated wrap them in Observable.create. The other overrides fetch HTML through
 * AnimeHayHttp and hand it to AnimeHayParser. Failures are logged through Log2 and replaced by an
 * empty result or the unchanged input. Play links come from two independent paths that getLinks
 * joins: JSON inside an external script, and an embed page whose values are sent to a parseUrl
 * endpoint that answers with format JSON.
 */
package unnamed

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import xyz.lorvelin.gotv.model.AnimeSource
import xyz.lorvelin.gotv.model.CategorySection
import xyz.lorvelin.gotv.model.LinkPlay

class AnimeHayProvider: BaseProvider()
{
    companion object
    {
        // Emits only the first anime of the list page, or nothing when the page lists none, and
        // then completes. There is no catch here, so a failed request or a null body escapes the
        // lambda, and Observable.create delivers it as onError.
        fun fetchLatestAnime(emitter: ObservableEmitter<Anime>)
        {
            val request = AnimeHayHttp.requester().get("http://animehay.tv/phim-moi-cap-nhap", AnimeHayHttp.referer())
            val response = request.execute()
            val animes = AnimeHayParser.parseList(response.body()!!.string())
            if(animes.isNotEmpty())
            {
                emitter.onNext(animes[0])
            }

            emitter.onComplete()
        }

        // On every path this emits exactly one list and then completes. The list is flat: each
        // header section is followed by one card section per link in its sub-list, and it is empty
        // when there is no body or any step throws.
        fun fetchCategories(emitter: ObservableEmitter<List<CategorySection>>)
        {
            try
            {
                val request = AnimeHayHttp.requester().get("http://animehay.tv/phim-moi-cap-nhap", "")
                val response = request.execute()
                if(response.body() != null)
                {
                    val sections = arrayListOf<CategorySection>()
                    val html = response.body()!!.string()
                    val document = Jsoup.parse(html)
                    val cat_root = document.selectFirst("ul.nav > ul.ah-ulsm")
                    // Sub-lists and header names are paired by index, so the second nested list is
                    // named by the second a.non-routed anchor. When there are fewer names than
                    // lists, get(index) throws, and the catch below replaces everything with an
                    // empty list.
                    val cat_list = cat_root?.select(("ul.ah-ulsm > ul.ah-ulsm"))
                    val cat_names = cat_root?.select(("a.non-routed"))
                    cat_list?.forEachIndexed { index, element ->
                        val catalog = CategoryCatalog.all()
                        val catalogSize = catalog.size
                        val name = cat_names?.get(index)?.text()
                        sections.add(CategorySection(true, name!!))
                        val anchors = element.select("a")
                        for(anchor in anchors)
                        {
                            val url = anchor.attr("href")
                            val title = anchor.text()
                            // Each card gets a random entry of the catalog
                            val poster_index = (0 until catalogSize).random()
                            val texture = catalog[poster_index]
                            val card = AnimeCard(url, title, texture)
                            sections.add(CategorySection(card))
                        }
                    }
                    emitter.onNext(sections)
                }
                else
                {
                    emitter.onNext(listOf())
                }
            }
            catch(e: Exception)
            {
                Log2.error(e)
                emitter.onNext(listOf())
            }

            emitter.onComplete()
        }

        // Related titles are the list page at the url of the entry that findEntry returns. A null
        // entry or any failure still emits one empty list before completing.
        fun fetchRelatedAnime(anime: Anime, emitter: ObservableEmitter<List<Anime>>)
        {
            val genre = anime.findEntry(anime)
            if (genre != null)
            {
                try
                {
                    val request = AnimeHayHttp.requester().get(genre.url, AnimeHayHttp.referer())
                    val response = request.execute()
                    val animes = AnimeHayParser.parseList(response.body()!!.string())
                    emitter.onNext(animes)
                }
                catch(e: Exception)
                {
                    Log2.error(e)
                    emitter.onNext(listOf())
                }
            }
            else
            {
                emitter.onNext(arrayListOf())
            }

            emitter.onComplete()
        }
    }

    /**
     * Observable.create runs the lambda again on each subscription, so every subscriber triggers a
     * fresh request.
     */
    override val latestAnime: Observable<Anime>
        get() = Observable.create { fetchLatestAnime(it) }

    /**
     * Renames the JVM getter to source() instead of getSource(). The suppression silences the
     * warning that JvmName is not normally allowed on an override.
     */
    @Suppress("INAPPLICABLE_JVM_NAME") @get:JvmName("source")
    override val source: AnimeSource
        get() = AnimeSource.ANIMEHAY

    override val categories: Observable<List<CategorySection>>
        get() = Observable.create { fetchCategories(it) }

    /**
     * Returns the input anime unchanged when the request or parsing throws.
     */
    override fun getAnimeDetails(anime: Anime): Anime
    {
        try
        {
            val response = AnimeHayHttp.requester().get(anime.link, AnimeHayHttp.referer()).execute()
            return AnimeHayParser.parseDetails(response.body()!!.string(), anime)
        }
        catch(e: Exception)
        {
            Log2.error(e)
        }

        return anime
    }

    override fun getEpisodes(anime: Anime, page: Int): List<Episode>
    {
        val episodes = arrayListOf<Episode>()
        try
        {
            val response = AnimeHayHttp.requester().get(anime.url, anime.link).execute()
            episodes.addAll(AnimeHayParser.parseEpisodes(response.body()!!.string()).toList())
        }
        catch(e: Exception)
        {
            Log2.error(e)
        }

        // Fall back to numbered placeholder episodes when the page lists none
        if(episodes.isEmpty())
        {
            if(anime.isMovie())
            {
                episodes.add(Episode("", "Full"))
            }
            else
            {
                // The count comes from episodeText. For example, "12" produces episodes "1" to
                // "12" with empty urls, and non-numeric text falls back to episodeCount. A count
                // of zero or less adds nothing, so the list stays empty.
                val count = try {
                    anime.episodeText.toInt()
                }
                catch(e: Exception) {
                    Log2.error(e)
                    anime.episodeCount
                }

                for (i in 0 until count)
                {
                    val ep = i + 1
                    episodes.add(Episode("", "$ep"))
                }
            }
        }

        return episodes
    }

    /**
     * Script links are added before embed links. Both helpers catch their own errors, so a failure
     * in one path still keeps the other's links.
     */
    override fun getLinks(episode: Episode, anime: Anime?): List<LinkPlay>
    {
        val links = arrayListOf<LinkPlay>()
        try {
            val request = AnimeHayHttp.requester().get(episode.url, episode.url)
            val response = request.execute()
            if(response.body() != null)
            {
                val html = response.body()!!.string()
                links.addAll(parseZLinks(html, episode.url))
                links.addAll(parseEmbedLinks(html, episode.url))
            }
        }
        catch(e: Exception)
        {
            Log2.error(e)
        }

        return links
    }

    override fun getRelated(anime: Anime): Observable<List<Anime>>
    {
        return Observable.create { fetchRelatedAnime(anime, it) }
    }

    override fun search(keyword: String, imdbId: String): List<Anime>
    {
        try
        {
            // The keyword is form-encoded as UTF-8, so "one piece" is sent as "one+piece".
            val request = AnimeHayHttp.requester().get("http://animehay.tv/tim-kiem?q=" + URLEncoder.encode(keyword, "UTF-8"), AnimeHayHttp.referer())
            val response = request.execute()
            return AnimeHayParser.parseList(response.body()!!.string())
        }
        catch(e: Exception)
        {
            Log2.error(e)
        }

        return listOf()
    }

    /**
     * Kotlin's split keeps trailing empty parts, so "embed/abc" gives "abc" but "embed/abc/" gives
     * "".
     */
    fun lastPathSegment(url: String): String
    {
        val items = url.split("/")
        return items[items.size - 1]
    }

    /**
     * The greedy regex takes everything from the first "[{" to the last "}]" on one line, because
     * "." does not match line breaks here. It returns the first object of that array. With no
     * match, the result is an empty object, so callers' getString calls throw JSONException.
     */
    @Throws(JSONException::class)
    fun parseJsonObject(html: String): JSONObject
    {
        val regex = "(\\[\\{)(.+)(\\}\\])"
        val matcher = Pattern.compile(regex).matcher(html)
        if(matcher.find())
        {
            val content = matcher.group()
            val items = JSONArray(content)
            return items.getJSONObject(0)
        }

        return JSONObject("{}")
    }

    /**
     * Only the first link is checked: a url containing "m3u8" counts as a stream, not direct. An
     * empty list is never direct.
     */
    fun isDirectPlayable(links: List<LinkPlay>): Boolean
    {
        if(links.isNotEmpty())
        {
            val link = links[0]
            return !link.url.contains("m3u8")
        }

        return false
    }

    /**
     * Formats under "cb" are added before those under "formats". Either key may be missing.
     */
    @Throws(JSONException::class)
    fun parseJsonLinks(html: String): List<LinkPlay>
    {
        Log2.debug("AnimeHay", html)
        val root = JSONObject(html)
        val links = arrayListOf<LinkPlay>()
        if(root.has("cb"))
        {
            val cb: Any = root["cb"]
            links.addAll(parseFormats(cb))
        }

        if(root.has("formats"))
        {
            val formats: Any = root["formats"]
            links.addAll(parseFormats(formats))
        }

        return links
    }

    /**
     * Sends a HEAD request, so only headers are read. HttpURLConnection reports -1 when the server
     * gives no length.
     */
    @Throws(IOException::class)
    fun getContentLength(link: String): Int
    {
        val url: URL = URL(link)
        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "HEAD"
        connection.connect()
        return connection.contentLength
    }

    /**
     * Loads the src of the first script with rel="nofollow", sending the page url as referer. Each
     * match of the greedy {"..."} pattern spans from the first {" to the last "} on a line and is
     * parsed as one object. Each object adds up to four links in the order 360, 480, 720, 1080,
     * skipping empty urls. Any failure logs and returns the links gathered before it.
     */
    fun parseZLinks(html: String, referer: String): List<LinkPlay>
    {
        val links = arrayListOf<LinkPlay>()
        try
        {
            val doc = Jsoup.parse(html)
            val script = doc.selectFirst("script[rel=nofollow]")
            val scriptUrl = script!!.attr("src")
            val request = AnimeHayHttp.requester().get(scriptUrl, referer)
            val scriptBody = request.execute().body()?.string()
            val regex = "(\\{\")(.*)(\"\\})"
            val matcher = Pattern.compile(regex).matcher(scriptBody)
            while (matcher.find())
            {
                val segment = matcher.group()
                val json_obj = JSONObject(segment)
                if (json_obj.has("z360"))
                {
                    val url = json_obj.getString("z360")
                    if (url.isNotEmpty())
                    {
                        links.add(LinkPlay(url, "[AH]", 360));
                    }
                }
                if (json_obj.has("z480"))
                {
                    val url = json_obj.getString("z480")
                    if (url.isNotEmpty())
                    {
                        links.add(LinkPlay(url, "[AH]", 480))
                    }
                }
                if (json_obj.has("z720"))
                {
                    val url = json_obj.getString("z720")
                    if (url.isNotEmpty())
                    {
                        links.add(LinkPlay(url, "[AH]", 720))
                    }
                }
                if (json_obj.has("z1080"))
                {
                    val url = json_obj.getString("z1080")
                    if (url.isNotEmpty())
                    {
                        links.add(LinkPlay(url, "[AH]", 1080))
                    }
                }
            }
        }
        catch(e: Exception)
        {
            Log2.error(e)
        }

        return links
    }

    /**
     * The tag is both the JSON key and the resolution, so "720" gives resolution 720. A tag that
     * is not numeric throws NumberFormatException.
     */
    fun buildLinkPlay(json_obj: JSONObject, tag: String): LinkPlay?
    {
        if(json_obj.has(tag))
        {
            val link = json_obj.getString(tag)
            val resolution = tag.toInt()
            return LinkPlay(link, "[AH][GoogleVideo]", resolution)
        }

        return null
    }

    /**
     * Only a JSONObject yields links, from the keys 360, 480 and 720 in that order. Any other
     * value, or any exception, gives an empty list.
     */
    fun parseFormats(o: Any?): List<LinkPlay>
    {
        try
        {
            val links = arrayListOf<LinkPlay>()
            if(o is JSONObject) {
                if(o.has("360"))
                {
                    links.add(buildLinkPlay(o, "360")!!)
                }
                if(o.has("480"))
                {
                    links.add(buildLinkPlay(o, "480")!!)
                }
                if(o.has("720"))
                {
                    links.add(buildLinkPlay(o, "720")!!)
                }

                // Direct links are kept only if the first one reports content
                if(isDirectPlayable(links))
                {
                    val link = links[0]
                    // A length of 0, or -1 when no length header is sent, discards every link, not
                    // just the first.
                    val length = getContentLength(link.url)
                    if(length > 0) {
                        return links
                    }

                    return listOf()
                }

                return links
            }
        }
        catch(e: Exception)
        {
            Log2.error(e)
        }

        return listOf()
    }

    fun parseEmbedLinks(html: String, referer: String): List<LinkPlay>
    {
        try {
            val embedPrefix = "http://ch.animehay.tv/embed"
            // The embed url runs from the prefix to the next double quote. With no closing quote,
            // endIndex is -1, substring throws, and the method returns an empty list.
            val startIndex = html.indexOf(embedPrefix)
            if(startIndex > 0)
            {
                val endIndex = html.indexOf("\"", startIndex)
                val chUrl = html.substring(startIndex, endIndex)
                val response1 = AnimeHayHttp.requester().get(chUrl, referer).execute()
                if(response1.body() != null)
                {
                    // The embed page carries the source urls that parseUrl resolves into playable links
                    val json_obj = parseJsonObject(response1.body()!!.string())
                    // Fields from the embed JSON are passed as query values with the current time
                    // in milliseconds. The item_id is the embed url's last path segment, and the
                    // embed url is sent as referer.
                    val chAPI = "http://ch.animehay.tv/content/parseUrl?" +
                            "url=${json_obj.getString("url")}&" +
                            "bk_url=${json_obj.getString("burl")}&" +
                            "pr_url=${json_obj.getString("purl")}&" +
                            "v=2&len=0&" +
                            "prefer=https://nh.ntl.clhcdn.net&" +
                            "ts=${System.currentTimeMillis()}&" +
                            "item_id=${lastPathSegment(chUrl)}&" +
                            "username=ahtv"
                    val response2 = AnimeHayHttp.requester().get(chAPI, chUrl).execute()
                    if(response2.body() != null)
                    {
                        val links = parseJsonLinks(response2.body()!!.string())
                        return links
                    }
                }
            }
        }
        catch(e: Exception)
        {
            Log2.error(e)
        }

        return listOf()
    }
}
