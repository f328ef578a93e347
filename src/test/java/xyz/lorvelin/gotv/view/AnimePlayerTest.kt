/*
 * Drives AnimePlayer under Robolectric on a series loaded through TmdbLoader, and checks what the
 * user sees and what AnimeDb records. Each test first fetches RemoteConfig and loads the show in
 * loadShow. It then calls start, which launches the player through AnimePlayer.start exactly as a
 * caller would. From there it alternates UI actions with playUntil, which pumps the paused main
 * looper while the loading threads run in real time. Assertions read the toolbar subtitle, the
 * quality and time labels, VideoView's position and playing state, and the saved history and
 * progress. close tears the controller down after every test, so each test must call start, or the
 * lateinit controller throws.
 */
package xyz.lorvelin.gotv.view

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.internal.list.DialogAdapter
import com.afollestad.materialdialogs.list.getListAdapter
import com.devbrackets.android.exomedia.ui.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import unnamed.Anime
import unnamed.AnimeDb
import unnamed.RemoteConfig
import xyz.lorvelin.gotv.R
import xyz.lorvelin.gotv.StandInTest
import xyz.lorvelin.gotv.api.tmdb.TmdbLoader
import xyz.lorvelin.gotv.model.LinkPlay
import xyz.lorvelin.gotv.view.widget.PlayerDrawerLayout
import java.time.Duration

/** The player on the stand-in's series "Harbor Lights" (seasons of 3 and 2 episodes, 2 s clips, SRT cues at 0 and 1 s). */
@RunWith(RobolectricTestRunner::class)
class AnimePlayerTest : StandInTest() {
    /**
     * Rebuilt by loadShow for each test. Its episodes are listed across all seasons in order,
     * which is why index 4 in the other tests is season 2's second episode.
     */
    private lateinit var show: Anime
    /**
     * Set only by start and used by close.
     */
    private lateinit var controller: ActivityController<AnimePlayer>
    /**
     * Read from the controller on every access, so it always refers to the activity of the latest
     * start.
     */
    private val player get() = controller.get()
    /**
     * The tests seed history and progress through this instance before start, and read them back
     * while the player runs.
     */
    private val db get() = AnimeDb.getInstance(RuntimeEnvironment.getApplication())
    /**
     * Looked up again on each access, so it always refers to the view in the current layout.
     */
    private val video get() = player.findViewById<VideoView>(R.id.videoView)

    @Before
    fun loadShow() {
        // The callback is a no-op. The second test later reads the static values map that this
        // fetch leaves and extends it.
        RemoteConfig.fetch(RuntimeEnvironment.getApplication()) {}
        val tmdb = TmdbLoader()
        // single() throws unless the search gives exactly one result. getDetails turns that result
        // into the full Anime whose episodes the tests index.
        show = tmdb.getDetails(tmdb.search("Harbor Lights", "").single())
    }

    private fun start(index: Int) {
        // A bare activity exists only to act as the caller. AnimePlayer.start records its intent
        // on that activity's shadow, and the player is then built from that intent, so the player
        // sees the same extras a real launch would pass.
        val detail = Robolectric.buildActivity(Activity::class.java).setup().get()
        AnimePlayer.start(detail, show, index)
        controller = Robolectric.buildActivity(AnimePlayer::class.java, shadowOf(detail).nextStartedActivity).setup()
    }

    @After
    fun close() = controller.pause().stop().destroy().let {}

    /** Runs the main looper (fake clock) and the loading threads (real time) until [cond]. */
    private fun playUntil(cond: () -> Boolean) {
        // The budget is 30 s of wall-clock time, while the looper's clock is fake.
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            // On a timeout the message lists the episode, quality, duration, playing flag and
            // position, so the step that stalled can be seen.
            assertTrue("timed out: ${episodeShown()} ${text(R.id.quality)} ${video.duration} ${video.isPlaying} ${video.currentPosition}", System.currentTimeMillis() < end)
            // Each round moves the fake clock 10 ms, which lets posted work and delayed callbacks
            // on the main thread run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Gives the background loaders real time; without it, fake time would race ahead of
            // them.
            Thread.sleep(5)
        }
    }

    private fun text(id: Int) = player.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = player.findViewById<View>(id).performClick()
    /**
     * The subtitle holds labels such as "S1E2".
     */
    private fun episodeShown() = player.findViewById<Toolbar>(R.id.toolbar).subtitle.toString()
    /**
     * Assumes the latest dialog is a MaterialDialog; any other kind of dialog makes the cast
     * throw.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun message() = dialog().view.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString()
    private fun press(button: WhichButton) = dialog().getActionButton(button).performClick()
    /**
     * Selects index through the adapter, as a tap would. A list that closes on selection is
     * already gone; otherwise the positive button confirms it.
     */
    private fun choose(index: Int) {
        (dialog().getListAdapter() as DialogAdapter<*, *>).checkItems(intArrayOf(index))
        if (dialog().isShowing) press(WhichButton.POSITIVE)
    }

    @Test
    fun playsControlsSubtitlesNextEpisodeDrawerAndExit() {
        start(0)
        // nothing watched yet: the drawer lists the first season's episodes
        assertEquals(3, player.findViewById<RecyclerView>(R.id.episodesView).adapter!!.itemCount)
        // A total of "00:02" means the 2 s clip has been prepared.
        playUntil { text(R.id.total) == "00:02" }
        assertEquals("S1E1", episodeShown())
        assertEquals("120", text(R.id.quality))
        // The first episode is recorded as last watched as soon as it plays.
        assertEquals("201_1_1", db.getLastWatchedEpisodeId(show.id))

        // seek bar to 50%, then the cue of 1 s..2 s shows in its time
        ReflectionHelpers.callInstanceMethod<Any>(player.findViewById<SeekBar>(R.id.seekbar), "setProgressInternal",
            ClassParameter.from(Int::class.java, 50), ClassParameter.from(Boolean::class.java, true), ClassParameter.from(Boolean::class.java, false))
        assertEquals(1000L, video.currentPosition)
        playUntil { text(R.id.subtitle) == "Jangan berhenti." }
        assertTrue(video.currentPosition in 1000L..2000L)
        // From a position of about 1 s, going back 10 s stops at 0 rather than going negative.
        click(R.id.rewind10)
        assertEquals(0L, video.currentPosition)
        // a leftward drag shows the jump until a second after the finger lifts
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 200F, MotionEvent.ACTION_MOVE to 170F,
                MotionEvent.ACTION_MOVE to 150F, MotionEvent.ACTION_UP to 150F))
            // The finger goes down at x 200 and lifts at x 150, a 50 px drag to the left. The
            // label must begin with a minus sign.
            video.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100F, 0))
        assertTrue(text(R.id.time_seek).startsWith("-00 : 14"))
        // The clock moves 1100 ms, which is past the one-second delay after the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(View.GONE, player.findViewById<View>(R.id.time_seek).visibility)

        // once all six links are listed (paused meanwhile), the second (72p HLS) replaces the first
        playUntil {
            click(R.id.quality)
            (dialog().getListAdapter()!!.itemCount >= 6).also { if (!it) { dialog().dismiss(); click(R.id.play) } }
        }
        choose(1)
        // Waiting for the duration as well makes sure the new source is prepared, not just that
        // its label has changed.
        playUntil { text(R.id.quality) == "72" && video.duration == 2000L }

        click(R.id.playbackSpeed)
        // The test expects the fifth entry of the speed list to be 1.5X; both the player speed and
        // the button label are checked.
        choose(4)
        assertEquals(1.5F, video.playbackSpeed)
        assertEquals("1.5X", text(R.id.playbackSpeed))

        // paused by the user, a late batch only joins the list
        click(R.id.play)
        // Calls onLinksLoaded directly, the way a loader would deliver a batch.
        player.onLinksLoaded(listOf(LinkPlay("https://vidembed.io/media/late/clip.mp4", "late", 1080)))
        assertEquals("72" to false, text(R.id.quality) to video.isPlaying)
        click(R.id.play)

        player.onBackPressed()
        assertEquals(player.getString(R.string.confirm_exit_play), message())
        // Negative only closes the confirmation; playback goes on.
        press(WhichButton.NEGATIVE)
        assertTrue(video.isPlaying)

        // +10 s runs into the end: the episode's progress is saved and the next one plays
        click(R.id.foward10)
        playUntil { episodeShown() == "S1E2" }
        // The finished episode's position is saved at the full length or more.
        assertTrue(db.getSavedPosition(show.episodes[0]) >= 2000L)
        playUntil { db.getLastWatchedEpisodeId(show.id) == "201_1_2" }

        // the drawer: season 2's chip, then its first episode
        shadowOf(player).clickMenuItem(R.id.episodes)
        shadowOf(Looper.getMainLooper()).idle()
        val seasons = player.findViewById<RecyclerView>(R.id.seasonsView)
        assertEquals(View.VISIBLE, seasons.visibility)
        // Adapter position 1 is season 2's chip.
        seasons.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val episodes = player.findViewById<RecyclerView>(R.id.episodesView)
        assertEquals(2, episodes.adapter!!.itemCount)
        episodes.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertFalse(player.findViewById<PlayerDrawerLayout>(R.id.drawer).isDrawerOpen(GravityCompat.END))
        // All three conditions are polled together, since the switch, the start of playback and
        // the history write can finish in any order.
        playUntil { episodeShown() == "S2E1" && video.isPlaying && db.getLastWatchedEpisodeId(show.id) == "201_2_1" }

        player.onBackPressed()
        // Positive confirms the exit and finishes the activity.
        press(WhichButton.POSITIVE)
        assertTrue(player.isFinishing)
    }

    @Test
    fun resumesTheLastEpisodeWithAnInterstitialSetAndSkipsABrokenLink() {
        // The seeded history and progress place the viewer 1200 ms into the 2000 ms third episode.
        db.saveHistory(show, "201_1_3", true)
        db.saveProgress(show, show.episodes[2], 1200, 2000)
        // with an interstitial configured the ad is made before use; no ad service, so no fill, and play goes on
        val config = ReflectionHelpers.getStaticField<Map<String, String>>(RemoteConfig::class.java, "values")
        // The map is extended after the fetch in loadShow, so the flag is present when the player
        // reads it.
        ReflectionHelpers.setStaticField(RemoteConfig::class.java, "values", config + ("interstitial_enabled" to "true"))
        // Index 0 is passed, but the saved history makes the player offer to resume S1E3 instead.
        start(0)
        assertTrue(message().contains("S1E3"))
        // Back does not dismiss the resume dialog; a button has to be pressed.
        dialog().onBackPressed()
        assertTrue(dialog().isShowing)
        press(WhichButton.POSITIVE)
        playUntil { text(R.id.total) == "00:02" }
        assertEquals("S1E3", episodeShown())
        // Playback resumed at the saved 1200 ms or later, not from 0.
        assertTrue(video.currentPosition >= 1200)

        // on to season 2; its first batch holds a dead 480p link (the first >= 360p a small screen takes) and a 1080p one
        playUntil { episodeShown() == "S2E1" }
        // The dead link comes first in the batch, so it is tried before the 1080p one.
        player.onLinksLoaded(listOf(LinkPlay("https://vidembed.io/media/gone/missing.mp4", "dead", 480),
            LinkPlay("https://vidembed.io/media/s2e1/clip.mp4", "good", 1080)))
        assertEquals("480", text(R.id.quality))
        // After the dead link fails, the player moves to the next link and shows the retry toast.
        playUntil { text(R.id.quality) == "1080" && video.isPlaying }
        assertEquals(player.getString(R.string.retry_another_link), ShadowToast.getTextOfLatestToast())
    }
}
