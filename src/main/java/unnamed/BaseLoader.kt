package unnamed

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import xyz.lorvelin.gotv.model.AnimeSource
import xyz.lorvelin.gotv.model.CategorySection
import xyz.lorvelin.gotv.model.LinkPlay

/**
 * The base of every source: blocking calls each site implements, and the Rx calls the screens
 * make ([loadDetail], [loadEpisodes], [loadSuggestions], [loadVideos]).
 */
abstract class BaseLoader {
    abstract fun getSource(): AnimeSource

    /** Fills in [anime]'s details (and episodes where the page has them) and returns it. */
    abstract fun getDetails(anime: Anime): Anime

    abstract fun search(keyword: String, imdbId: String): List<Anime>

    abstract fun getEpisodes(anime: Anime, page: Int): List<Episode>

    /** Emits the links of [episode] as they are found. */
    abstract fun loadLinkPlaySync(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>)

    /**
     * Whether [cur], a title found here, holds the season of [raw]'s episode [i]. By default a
     * title's page holds all its seasons, so the same title is enough.
     */
    open fun isSameSeason(raw: Anime, i: Int, cur: Anime) = cur.title.equals(raw.title, ignoreCase = true)

    open fun getGenres(): Observable<List<CategorySection>> = Observable.just(emptyList())

    open fun getRecommendations(anime: Anime): Observable<List<Anime>> = Observable.just(emptyList())

    open fun getVideos(anime: Anime): Observable<List<Video>> = Observable.just(emptyList())

    fun loadDetail(anime: Anime): Observable<Anime> = Observable.fromCallable { getDetails(anime) }

    fun loadEpisodes(anime: Anime): Observable<List<Episode>> = Observable.fromCallable { getEpisodes(anime, 1) }

    fun loadSuggestions(anime: Anime): Observable<List<Anime>> = getRecommendations(anime)

    fun loadVideos(anime: Anime): Observable<List<Video>> = getVideos(anime)
}
