/*
 * Tests two link extractors on pages served by StandInServer. UpstreamExtractor calls back
 * asynchronously with LinkPlay lists. JuicyCodes.parseLinks parses a page that the test fetches
 * itself.
 */
package unnamed

import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.lorvelin.gotv.StandInTest
import xyz.lorvelin.gotv.model.LinkPlay

@RunWith(RobolectricTestRunner::class)
class ExtractorsTest : StandInTest() {

    private fun upstream(link: LinkPlay): List<LinkPlay> {
        var got: List<LinkPlay>? = null
        UpstreamExtractor.getLinks(link) { got = it }
        // 200 rounds of idling the main looper and sleeping 50 ms give the background load about
        // ten seconds to post its result before the test fails.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            got?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no links")
    }

    @Test
    fun upstreamExpandsThePackedPagesMasterPlaylist() {
        val links = upstream(LinkPlay("https://upstream.to/embed-k1.html", "[X]"))
        assertEquals(listOf("https://upstream.to/hls/k1/v120.m3u8 120", "https://upstream.to/hls/k1/v72.m3u8 72"),
            links.map { "${it.url} ${it.quality}" })
        // The set has one element, so every variant keeps the source name and the embed page as
        // its referer.
        assertEquals(setOf("[X] https://upstream.to/embed-k1.html"), links.map { "${it.name} ${it.referer}" }.toSet())

        // A POSTed form that redirects: the player page's url becomes the referer
        val posted = upstream(LinkPlay("https://5movies.to/link/upstream.to/k2", sourceName = "[5M]", method = "post", postData = "chtc=Go"))
        assertEquals("https://upstream.to/embed-5m-k2.html", posted[0].referer)
    }

    @Test
    fun juicyCodesLinksAndIndonesianTrack() {
        val url = "https://vidembed.io/load.php?id=k3"
        val page = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.string()
        // The entry whose file is no-video is left out
        val link = JuicyCodes.parseLinks(url, "[J]", page).single()
        // The fields are compared as one list, so a mismatch shows all of them in a single failure
        // message.
        assertEquals(listOf("https://vidembed.io/media/k3/clip.mp4", "[J]", 120, url, "bytes=0-", "https://vidembed.io/subs/k3.srt", "srt"),
            listOf(link.url, link.name, link.quality, link.referer, link.range, link.subtitle, link.subtitleExtension))
    }
}
