/*
 * Robolectric tests of local storage: AnimeDb for watchlist, subscription, history and playback
 * progress, and CacheStore for timed entries. The toggle test flips whatever values
 * AnimeDb.getInstance already holds instead of assuming both start false.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    private val db get() = AnimeDb.getInstance(RuntimeEnvironment.getApplication())
    private val anime = Anime(id = "tv/1399", name = "Thrones", episodes = listOf(Episode("e1", "1", 1, 1), Episode("e2", "2", 1, 2)))

    @Test
    fun watchlistAndSubscriptionTogglesReadBack() {
        db.setWatchlist(anime, !db.isInWatchlist(anime.key()))
        db.setSubscribed(anime, !db.isSubscribed(anime.key()))
        assertTrue(db.isInWatchlist(anime.key()) && db.isSubscribed(anime.key()))
        db.setWatchlist(anime, false)
        assertFalse(db.isInWatchlist(anime.key()))
        assertTrue(db.isSubscribed(anime.key()))
    }

    @Test
    fun playerProgressReadByPositionAndDetailKeyThenCleared() {
        val episode = anime.episodes[1]
        // History is saved with a copy of the anime. The lookups below work both through key() and
        // through the plain id.
        db.saveHistory(anime.copy(), episode.id, true)
        db.saveProgress(anime, episode, 42_000L, 60_000L)

        assertEquals(42_000L, db.getSavedPosition(episode))
        assertEquals("e2", db.getLastWatchedEpisodeId(anime.key()))
        assertEquals("e2", db.getLastWatchedEpisodeId(anime.id))
        assertTrue(db.isHistoryPlayable(anime.key()))

        db.saveHistory(anime, "", false)
        assertFalse(db.hasWatchHistory(anime.id))
        assertFalse(db.isHistoryPlayable(anime.key()))
        assertNull(db.getLastWatchedEpisodeId(anime.id))
        assertEquals(0L, db.getSavedPosition(episode))
    }

    @Test
    fun cacheExpiresByItsDuration() {
        CacheStore.store("list", arrayListOf("a", "b"))
        assertEquals(listOf("a", "b"), CacheStore.tryGet("list", ArrayList<String>()))
        assertFalse(CacheStore.isCacheExpired("list", 3_600_000L))
        // Moving the Robolectric clock to 1 ms past the 3 600 000 ms limit makes the same entry
        // count as expired, so CacheStore measures age on the clock that Robolectric controls.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3_600_001L))
        assertTrue(CacheStore.isCacheExpired("list", 3_600_000L))
    }
}
