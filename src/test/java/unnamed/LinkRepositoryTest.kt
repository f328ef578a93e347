/*
 * End-to-end tests of LinkRepository.getLinks. A title found through TmdbLoader is passed to the
 * repository, which reports links in batches to a LinksListener. Each source is then checked by
 * the link's name tag and by fetching its media. RemoteConfig is fetched before each test, and the
 * main looper is idled so that posted batches get delivered.
 */
package unnamed

import android.app.Activity
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.lorvelin.gotv.StandInTest
import xyz.lorvelin.gotv.api.tmdb.TmdbLoader
import xyz.lorvelin.gotv.model.LinkPlay

@RunWith(RobolectricTestRunner::class)
class LinkRepositoryTest : StandInTest() {
    private val tmdb = TmdbLoader()
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    private val http = OkHttpClient()

    @Before
    fun loadConfig() = RemoteConfig.fetch(RuntimeEnvironment.getApplication()) {}

    /** The batches handed to the listener, on the main thread, until [count] links came. */
    private fun links(anime: Anime, index: Int, count: Int): List<LinkPlay> {
        val got = ArrayList<LinkPlay>()
        LinkRepository.getLinks(activity, anime, index, object : LinksListener {
            override fun onLinksLoaded(links: List<LinkPlay>) {
                // Every batch must arrive on the main thread.
                assertTrue(Looper.myLooper() == Looper.getMainLooper())
                got += links
            }
        })
        // Waits for up to 400 rounds of 50 ms, about twenty seconds, and stops early once count
        // links have come. It may return fewer, and the size assertions then report the shortfall.
        for (i in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (got.size >= count) break
            Thread.sleep(50)
        }
        return got
    }

    private fun bytes(url: String, referer: String = "") =
        http.newCall(Request.Builder().url(url).header("Referer", referer).build()).execute().body!!.bytes()

    /** An MP4, or an HLS playlist whose first segment is MPEG-TS. */
    private fun assertPlayable(link: LinkPlay) {
        val body = bytes(link.url, link.referer)
        if (link.url.contains("m3u8")) {
            // For HLS, blank and comment lines are dropped. If the first remaining line names
            // another playlist, it is a master playlist, and the first .ts line of that media
            // playlist is used. Names are resolved against the directory of the first url, keeping
            // only their last path part.
            val lines = String(body).lines().filter { it.isNotEmpty() && !it.startsWith("#") }
            val base = link.url.substringBeforeLast('/') + "/"
            val media = if (lines[0].contains("m3u8")) String(bytes(base + lines[0].substringAfterLast('/'))).lines().first { it.endsWith(".ts") } else lines[0]
            val segment = bytes(base + media.substringAfterLast('/'))
            // 0x47 is the MPEG-TS sync byte that starts each packet. An MP4 instead has the box
            // type ftyp at bytes 4 to 7.
            assertEquals(0x47, segment[0].toInt())
        } else {
            assertEquals("ftyp", String(body, 4, 4))
        }
    }

    /**
     * Takes the first bracketed tag of each name, for example TMDB from a name starting with
     * [TMDB].
     */
    private fun sources(links: List<LinkPlay>) = links.map { it.name.substring(1).substringBefore(']') }.toSet()

    @Test
    fun movieLinksFromEverySource() {
        val movie = tmdb.getDetails(tmdb.search("Night Runner", "").first { it.title == "Night Runner" })
        // TMDB's own embed (2 HLS variants), 5Movies (2 + 1), 123Movies (1 + 2), AnimeHay (2 z-links, cb, 2 formats)
        val links = links(movie, 0, 13)
        assertEquals(13, links.size)
        assertEquals(setOf("TMDB", "5M", "123", "AH"), sources(links))
        assertTrue(links.none { it.isEmbed })
        // Links that differ only in their query string are fetched once.
        links.distinctBy { it.url.substringBefore('?') }.forEach { assertPlayable(it) }
    }

    @Test
    fun seriesEpisodeLinksFromTheSameSeasonAndNumber() {
        val show = tmdb.getDetails(tmdb.search("Harbor Lights", "").single())
        val index = show.episodes.indexOfFirst { it.season == 2 && it.episode == 2 }
        // 5Movies: the show's page, season 2's episode 2; 123Movies: "Harbor Lights Season 2", episode 2
        val links = links(show, index, 6)
        assertEquals(6, links.size)
        assertEquals(setOf("5M", "123"), sources(links))
        assertTrue(links.all { it.url.contains("-harbor-lights-2-2/") })

        val cancelled = ArrayList<LinkPlay>()
        LinkRepository.getLinks(activity, show, index, object : LinksListener {
            override fun onLinksLoaded(links: List<LinkPlay>) { cancelled += links }
        }).dispose()
        links(show, index, 6)
        assertEquals(0, cancelled.size)
    }
}
