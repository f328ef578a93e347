package unnamed

import android.app.Activity
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.RequestBody.Companion.toRequestBody
import xyz.lorvelin.gotv.model.LinkPlay

/** Receives the links of an episode, on the main thread, batch by batch as they are found. */
interface LinksListener {
    fun onLinksLoaded(links: List<LinkPlay>)
}

/**
 * The links of an episode: its own source's, then those of the same title on every other source.
 * Embed links are resolved into playable ones by the extractor their page calls for.
 */
object LinkRepository {

    /** Disposing the result drops what is still running; nothing reaches [listener] after that. */
    fun getLinks(activity: Activity, anime: Anime, episodeIndex: Int, listener: LinksListener): CompositeDisposable {
        val disposables = CompositeDisposable()
        val deliver = { links: List<LinkPlay> -> if (links.isNotEmpty() && !disposables.isDisposed) listener.onLinksLoaded(links) }
        val upstream = UpstreamCallback { deliver(it) }
        disposables.add(Observable.create { emitter: ObservableEmitter<List<LinkPlay>> ->
            anime.loader().loadLinkPlaySync(anime.episodes[episodeIndex], anime, emitter)
            for (source in Sources.all()) {
                if (source == anime.source || emitter.isDisposed) continue
                try {
                    linksOfSameEpisode(Sources.loader(source), anime, episodeIndex, emitter)
                } catch (e: Exception) {
                    Log2.error(e)
                }
            }
            emitter.onComplete()
        }
            .map { batch -> batch.flatMap { resolve(it, upstream) } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(deliver, Log2::error))
        return disposables
    }

    /** On [loader]'s site: the same title (for a series, the same season), its episode of the same number, its links. */
    private fun linksOfSameEpisode(loader: BaseLoader, anime: Anime, index: Int, emitter: ObservableEmitter<List<LinkPlay>>) {
        val wanted = anime.episodes[index]
        val found = loader.search(anime.title, anime.imdbId ?: "").firstOrNull {
            if (anime.isMovie) it.title.equals(anime.title, ignoreCase = true) else loader.isSameSeason(anime, index, it)
        } ?: return
        val details = loader.getDetails(found)
        for (episode in loader.getEpisodes(details, 1)) {
            if (anime.isMovie || number(episode) == number(wanted) && (episode.season == 0 || episode.season == wanted.season))
                loader.loadLinkPlaySync(episode, details, emitter)
        }
    }

    /** Sources give the number as the episode field or only as the name ("2"). */
    private fun number(episode: Episode) = if (episode.episode > 0) episode.episode else episode.name.toIntOrNull() ?: 0

    /**
     * A direct link as it is; an embed link's page read: a Run("...") payload gives JuicyCodes'
     * links, packed eval() sources go to UpstreamExtractor, which hands its links to [upstream].
     */
    private fun resolve(link: LinkPlay, upstream: UpstreamCallback): List<LinkPlay> {
        if (!link.isEmbed) return listOf(link)
        try {
            val api = UpstreamExtractor.getApi()
            val call = if (link.method == "get") api.getPage(link.url, link.referer) else api.postPage(link.url, link.body.toRequestBody())
            val page = call.execute().body()?.string() ?: ""
            if (page.contains("Run(\"")) return JuicyCodes.parseLinks(link.url, link.name, page)
            if (page.contains("eval(function(")) UpstreamExtractor.getLinks(link, upstream)
        } catch (e: Exception) {
            Log2.error(e)
        }
        return emptyList()
    }
}
