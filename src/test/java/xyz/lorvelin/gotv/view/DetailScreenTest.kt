/*
 * Opens the detail, trailer and downloader screens with an Anime extra and checks what they show
 * and store. On the detail screen it checks the info fields, the suggestion and video lists, the
 * watchlist and subscription flags, the history in AnimeDb and the intent handed to AnimePlayer.
 * For the downloader it checks the file written and its progress. Lists are polled with waitUntil
 * and laid out through ScreenTest.item before clicks. Started activities are read from the shadow;
 * only the trailer is built in turn.
 */
package xyz.lorvelin.gotv.view

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.Anime
import unnamed.AnimeDb
import xyz.lorvelin.gotv.api.tmdb.TmdbLoader
import java.io.File
import xyz.lorvelin.gotv.R

@RunWith(RobolectricTestRunner::class)
class DetailScreenTest : ScreenTest() {
    private val db get() = AnimeDb.getInstance(app)

    /**
     * Only the fields given here are put in the intent; the screen loads the rest.
     */
    private fun open(anime: Anime) = Robolectric.buildActivity(DetailAnimeActivity::class.java,
        Intent(app, DetailAnimeActivity::class.java).putExtra("anime", anime)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun DetailAnimeActivity.list(id: Int) = findViewById<RecyclerView>(id)

    @Test
    fun movieShowsItsInfoSuggestionsAndVideosAndOpensTheTrailer() {
        // Only the id, name, movie flag and year are given; runtime, rating, genres and overview
        // must come from loading.
        val detail = open(Anime(id = "101", name = "Night Runner", isMovie = true, year = "2019"))
        // Both adapters are set only after loading, so their presence marks the end of it.
        waitUntil { detail.list(R.id.videosView).adapter != null && detail.list(R.id.suggestion).adapter != null }
        assertEquals(listOf("Night Runner", "2019", "118 min", "Rating :  7.4 ( 1543 )", "Genres: Action"),
            listOf(R.id.titleAnime, R.id.yearInfo, R.id.durationInfo, R.id.rateCount, R.id.categories).map { detail.text(it) })
        assertEquals("A courier races the night across the city.", detail.text(R.id.expandable_text))
        assertEquals("Night Runner 2", item(detail.list(R.id.suggestion), 0).findViewById<TextView>(R.id.title).text)

        // The same control toggles: the first click adds to the watchlist and the second removes.
        detail.findViewById<View>(R.id.addWatchlist).performClick()
        assertTrue(db.isInWatchlist("101"))
        detail.findViewById<View>(R.id.addWatchlist).performClick()
        assertFalse(db.isInWatchlist("101"))

        val video = item(detail.list(R.id.videosView), 0) as TextView
        assertEquals("Official Trailer", video.text)
        video.performClick()
        val trailerIntent = shadowOf(detail).nextStartedActivity
        val trailer = Robolectric.buildActivity(TrailerActivity::class.java, trailerIntent).setup().get()
        val player = trailer.supportFragmentManager.fragments.filterIsInstance<YouTubePlayerSupportFragment>().single()
        // The fragment's root view is read as text, and must carry the trailer key from the first
        // video.
        assertEquals("nRunTrail01", (player.requireView() as TextView).text)
    }

    @Test
    fun seriesShowsSeasonsPlaysTheEpisodePickedSubscribesAndDeletesHistory() {
        val show = Anime(id = "201", name = "Harbor Lights")
        // Seeding a season 2 episode as last watched makes the screen open on season 2 rather than
        // season 1.
        db.saveHistory(show, "201_2_1", true)
        val detail = open(show)
        // The season of the last watched episode is shown: season 2 has aired two episodes.
        waitUntil { detail.list(R.id.episodesView).adapter?.itemCount == 2 }
        assertEquals(2, detail.list(R.id.seasonsView).adapter!!.itemCount)
        item(detail.list(R.id.episodesView), 1).performClick()
        val play = shadowOf(detail).nextStartedActivity
        assertEquals(AnimePlayer::class.java.name, play.component!!.className)
        // Season 1's three episodes come first in the list, so item 1 of season 2 maps to 3 + 1 =
        // 4.
        assertEquals(4, play.getIntExtra("position_episode", -1))
        assertEquals("201_2_2", play.getParcelableExtra<Anime>("anime")!!.episodes[4].id)

        detail.findViewById<View>(R.id.notification).performClick()
        assertTrue(db.isSubscribed("201"))

        shadowOf(detail).clickMenuItem(R.id.delete_history_play)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertFalse(db.isHistoryPlayable("201"))
        assertEquals(app.getString(R.string.delete_history_success), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Unlike open, the helper passes the Anime after getDetails, so the episode list is complete.
     * The file is looked for in the app's external Movies folder.
     */
    private fun download(anime: Anime, index: Int, label: String, fileName: String) {
        val downloader = Robolectric.buildActivity(DownloaderActivity::class.java,
            Intent(app, DownloaderActivity::class.java).putExtra("anime", TmdbLoader().getDetails(anime))).setup().get()
        val episode = item(downloader.findViewById(R.id.episodes), index) as TextView
        assertEquals(label, episode.text)
        episode.performClick()
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), fileName)
        // Success is read from the status text, which must name the file's full path.
        waitUntil { downloader.text(R.id.status) == app.getString(R.string.download_done, file.path) }
        // In an MP4, bytes 4 to 7 hold the "ftyp" box type, so these bytes show a real MP4 body
        // was written.
        assertEquals("ftyp", String(file.readBytes(), 4, 4))
        assertEquals(100, downloader.findViewById<ProgressBar>(R.id.progress).progress)
    }

    @Test
    fun aDownloadSavesThePickedEpisodesFile() =
        download(Anime(id = "201", name = "Harbor Lights"), 4, "Season 2, episode 2", "Harbor Lights Season 2_ episode 2.mp4")

    @Test
    fun aMovieIsSavedUnderItsTitleOnce() =
        download(Anime(id = "101", name = "Night Runner", isMovie = true), 0, "Night Runner", "Night Runner.mp4")
}
