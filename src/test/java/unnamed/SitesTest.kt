/*
 * Tests three site sources on StandInServer's pages: Site_5MoviesLoader, the SITE_123MOVIES loader
 * from Sources, and AnimeHayProvider. Each test goes from search to details, episodes and links.
 * The links helper runs loadLinkPlaySync on the test thread inside Observable.create, then
 * completes the emitter and flattens every emitted batch into one list.
 */
package unnamed

import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.lorvelin.gotv.StandInTest
import xyz.lorvelin.gotv.api.site_5movies.Site_5MoviesLoader
import xyz.lorvelin.gotv.model.AnimeSource
import xyz.lorvelin.gotv.model.LinkPlay

@RunWith(RobolectricTestRunner::class)
class SitesTest : StandInTest() {

    private fun links(loader: BaseLoader, episode: Episode, anime: Anime) = Observable.create<List<LinkPlay>> {
        loader.loadLinkPlaySync(episode, anime, it)
        it.onComplete()
    }.toList().blockingGet().flatten()

    @Test
    fun fiveMovies() {
        val loader = Site_5MoviesLoader()
        val found = loader.search("night runner", "")
        assertEquals(listOf("Night Runner", "Night Runner 2"), found.map { it.title })
        val movie = loader.getDetails(found[0])
        assertEquals(listOf("2019", true), listOf(movie.year, movie.isMovie))
        val links = links(loader, loader.getEpisodes(movie, 1).single(), movie)
        assertEquals(listOf("[5M][Upstream]", "[5M][Vidembed]"), links.map { it.name })
        // Site_5MoviesLoader's links are embeds to be requested by POST with this form body, not
        // direct media.
        assertTrue(links.all { it.isEmbed && it.method == "post" && it.body == "chtc=Click+Here+to+Continue" })

        val show = loader.getDetails(loader.search("harbor lights", "").single())
        val episodes = loader.getEpisodes(show, 1)
        // A show's episodes come as one flat list in season order, so index 4 is season 2, episode
        // 2.
        assertEquals(listOf(1, 1, 1, 2, 2, 2), episodes.map { it.season })
        assertEquals("https://5movies.to/tv/harbor-lights/s2e2/" to 2, episodes[4].link to episodes[4].episode)
        assertEquals("https://5movies.to/link/upstream.to/harbor-lights-2-2", links(loader, episodes[4], show)[0].url)
    }

    @Test
    fun site123MoviesAndIsSameSeason() {
        val source = Sources.loader(AnimeSource.SITE_123MOVIES)
        val found = source.search("Harbor Lights", "")
        assertEquals(listOf("Harbor Lights Season 1", "Harbor Lights Season 2"), found.map { it.title })
        val season2 = source.getDetails(found[1])
        assertEquals("2020" to "harbor-lights-season-2", season2.year to season2.slug)
        val episodes = source.getEpisodes(season2, 1)
        assertEquals(listOf("1", "2", "3", "1", "2", "3"), episodes.map { it.name })
        val link = links(source, episodes[4], season2).single()
        assertEquals(listOf("https://upstream.to/embed-123-harbor-lights-2-2.html", "[123][upstream.to]", true),
            listOf(link.url, link.name, link.isEmbed))

        // isSameSeason compares a found title with the season of the episode at the given index.
        // Index 1 is in season 2 and matches the "Season 2" title; index 0 is in season 1 and does
        // not. For a movie, only the exact title matches, not the numbered sequel.
        val show = Anime("201", "Harbor Lights", episodes = listOf(Episode("a", "1", season = 1, episode = 1), Episode("b", "1", season = 2, episode = 1)))
        assertTrue(source.isSameSeason(show, 1, found[1]))
        assertFalse(source.isSameSeason(show, 0, found[1]))
        val movies = source.search("Night Runner", "")
        assertEquals(listOf("Night Runner", "Night Runner 2"), movies.map { it.title })
        assertEquals(listOf(true, false), movies.map { source.isSameSeason(Anime("101", "Night Runner"), 0, it) })
    }

    @Test
    fun animeHay() {
        val provider = AnimeHayProvider()
        assertEquals("Sky Lanterns", provider.latestAnime.blockingFirst().title)
        val sections = provider.categories.blockingFirst()
        // Entries marked with * are section headers, each followed by its items.
        assertEquals(listOf("*Thể loại", "Phiêu Lưu", "Hành Động", "*Năm", "2019", "2020"),
            sections.map { (if (it.isHeader) "*" else "") + it.title })
        assertTrue(sections[1].card!!.texture in CategoryCatalog.all())

        val anime = provider.search("sky", "").single()
        // The search card carries the episode count both as text and as a number.
        assertEquals("3/3" to 3, anime.episodeText to anime.episodeCount)
        val details = anime.loader().getDetails(anime)
        assertEquals(listOf("2020", "Phiêu Lưu", "http://animehay.tv/xem-phim/sky-lanterns-tap-1.html"),
            listOf(details.year, details.genres[0].name, details.url))
        assertEquals(listOf("Sky Lanterns", "Paper Kites"), provider.getRelated(details).blockingFirst().map { it.title })
        val episodes = provider.getEpisodes(details, 1)
        assertEquals(listOf("1", "2", "3"), episodes.map { it.name })

        // z-links (360, 720; the empty 480 is skipped), then the embed's cb (HLS) and its MP4 formats
        val links = links(provider, episodes[1], details)
        assertEquals(listOf("[AH] 360", "[AH] 720", "[AH][GoogleVideo] 720", "[AH][GoogleVideo] 360", "[AH][GoogleVideo] 720"),
            links.map { "${it.name} ${it.quality}" })
        // Link 2 is the embed's HLS stream, and link 3 is its first MP4 format, at 360.
        assertEquals("https://upstream.to/hls/ah-sky-lanterns-2/master.m3u8", links[2].url)
        assertEquals("http://ch.animehay.tv/media/ah-sky-lanterns-2/clip.mp4?q=360", links[3].url)
    }
}
