package unnamed

import xyz.lorvelin.gotv.api.site_5movies.Site_5MoviesLoader
import xyz.lorvelin.gotv.api.tmdb.TmdbLoader
import xyz.lorvelin.gotv.model.AnimeSource

/** The sources the app can browse, and the loader of each. */
object Sources {
    fun all(): List<AnimeSource> = AnimeSource.values().toList()

    fun loader(source: AnimeSource): BaseLoader = when (source) {
        AnimeSource.THEMOVIEDB -> TmdbLoader()
        AnimeSource.ANIMEHAY -> AnimeHayProvider()
        AnimeSource.SITE_123MOVIES -> Site123MoviesSource()
        AnimeSource.SITE_5MOVIES -> Site_5MoviesLoader()
    }
}
