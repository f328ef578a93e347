/*
 * Adapts BaseLoader to three abstract members a subclass fills in (its source, a detail fill and
 * link emission), each reached through the matching BaseLoader override.
 */
package unnamed

import io.reactivex.ObservableEmitter
import xyz.lorvelin.gotv.model.AnimeSource
import xyz.lorvelin.gotv.model.LinkPlay

/** A [BaseLoader] under the names the 123Movies source was written with. */
abstract class SiteSource : BaseLoader() {
    abstract val animeSource: AnimeSource

    abstract fun fillDetails(anime: Anime): Anime

    abstract fun getEpisodeLinks(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>)

    override fun getSource() = animeSource

    override fun getDetails(anime: Anime) = fillDetails(anime)

    /**
     * The subclass pushes links to the emitter; nothing is returned here.
     */
    override fun loadLinkPlaySync(episode: Episode, anime: Anime, emitter: ObservableEmitter<List<LinkPlay>>) =
        getEpisodeLinks(episode, anime, emitter)
}
