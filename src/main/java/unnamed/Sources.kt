package unnamed

import xyz.lorvelin.gotv.api.tmdb.TmdbLoader
import xyz.lorvelin.gotv.model.AnimeSource

/** The sources the app can browse, and the loader of each. */
object Sources {
    fun all(): List<AnimeSource> = AnimeSource.values().toList()

    // Each source's loader joins here once its file is in the build.
    fun loader(source: AnimeSource): BaseLoader = when (source) {
        AnimeSource.THEMOVIEDB -> TmdbLoader()
        else -> throw IllegalArgumentException("No loader for $source")
    }
}
