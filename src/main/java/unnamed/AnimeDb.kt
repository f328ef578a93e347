package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The user's history on the device: the anime they touched (watchlist, subscribed, last watched
 * episode) and each episode's saved position and length. Rows are keyed by [Anime.id], which is
 * also [Anime.key].
 */
class AnimeDb private constructor(private val app: Context) : SQLiteOpenHelper(app, "anime.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE anime (id TEXT PRIMARY KEY, title TEXT NOT NULL, watchlist INTEGER NOT NULL DEFAULT 0, " +
                "subscribed INTEGER NOT NULL DEFAULT 0, last_episode TEXT NOT NULL DEFAULT '', playable INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE progress (episode_id TEXT PRIMARY KEY, anime_id TEXT NOT NULL, " +
                "position INTEGER NOT NULL, duration INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    private fun read(sql: String, vararg args: String): String? =
        readableDatabase.rawQuery(sql, args).use { if (it.moveToFirst()) it.getString(0) else null }

    private fun updateRow(anime: Anime, values: ContentValues) {
        val db = writableDatabase
        db.insertWithOnConflict("anime", null, ContentValues().apply {
            put("id", anime.id)
            put("title", anime.title)
        }, SQLiteDatabase.CONFLICT_IGNORE)
        db.update("anime", values, "id = ?", arrayOf(anime.id))
    }

    private fun flag(key: String, column: String) = read("SELECT $column FROM anime WHERE id = ?", key) == "1"

    fun isInWatchlist(key: String) = flag(key, "watchlist")
    fun setWatchlist(anime: Anime, inWatchlist: Boolean) =
        updateRow(anime, ContentValues().apply { put("watchlist", inWatchlist) })

    fun isSubscribed(key: String) = flag(key, "subscribed")
    fun setSubscribed(anime: Anime, subscribed: Boolean) =
        updateRow(anime, ContentValues().apply { put("subscribed", subscribed) })

    /** The id of the last watched episode, or null when there is none. */
    fun getLastWatchedEpisodeId(key: String): String? =
        read("SELECT last_episode FROM anime WHERE id = ? AND last_episode != ''", key)

    fun hasWatchHistory(id: String) = getLastWatchedEpisodeId(id) != null
    fun isHistoryPlayable(key: String) = hasWatchHistory(key) && flag(key, "playable")

    /** Records [episodeId] as the last watched episode; an empty one clears the history and progress. */
    fun saveHistory(anime: Anime, episodeId: String, playable: Boolean) {
        updateRow(anime, ContentValues().apply {
            put("last_episode", episodeId)
            put("playable", playable)
        })
        if (episodeId.isEmpty()) writableDatabase.delete("progress", "anime_id = ?", arrayOf(anime.id))
    }

    fun saveProgress(anime: Anime, episode: Episode, position: Long, duration: Long) {
        writableDatabase.insertWithOnConflict("progress", null, ContentValues().apply {
            put("episode_id", episode.id)
            put("anime_id", anime.id)
            put("position", position)
            put("duration", duration)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The position saved for [episode] in ms, 0 when none. */
    fun getSavedPosition(episode: Episode) =
        read("SELECT position FROM progress WHERE episode_id = ?", episode.id)?.toLong() ?: 0L

    /** How far [episode] was watched, in percent of its saved length; 0 when nothing is saved. */
    fun getSavedPercent(episode: Episode) =
        read("SELECT position * 100 / duration FROM progress WHERE episode_id = ? AND duration > 0", episode.id)?.toInt() ?: 0

    companion object {
        private var instance: AnimeDb? = null

        /** The app's one helper (a new one when the app's context changed, as between tests). */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AnimeDb {
            val app = context.applicationContext
            return instance?.takeIf { it.app === app } ?: AnimeDb(app).also { instance = it }
        }
    }
}
