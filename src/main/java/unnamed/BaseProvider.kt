package unnamed

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import xyz.lorvelin.gotv.model.AnimeSource
import xyz.lorvelin.gotv.model.CategorySection
import xyz.lorvelin.gotv.model.LinkPlay

/** A [BaseLoader] under the names the AnimeHay source was written with. */
abstract class BaseProvider : BaseLoader() {
    /** The newest title on the site. */
    abstract val latestAnime: Observable<Anime>
    // source() on the JVM (overrides too): getSource() is BaseLoader's, mapped onto it below.
    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("source")
    abstract val source: AnimeSource
    abstract val categories: Observable<List<CategorySection>>

    abstract fun getAnimeDetails(anime: Anime): Anime

    abstract fun getLinks(episode: Episode, anime: Anime?): List<LinkPlay>

    abstract fun getRelated(anime: Anime): Observable<List<Anime>>

    override fun getSource() = source

    override fun getDetails(anime: Anime) = getAnimeDetails(anime)

    override fun getGenres() = categories

    override fun getRecommendations(anime: Anime) = getRelated(anime)

    override fun loadLinkPlaySync(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) =
        emitter.onNext(getLinks(episode, anime))
}
