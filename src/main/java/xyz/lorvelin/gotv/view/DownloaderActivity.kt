package xyz.lorvelin.gotv.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_downloader.*
import okhttp3.OkHttpClient
import okhttp3.Request
import unnamed.Anime
import unnamed.Episode
import unnamed.LinkRepository
import unnamed.LinksListener
import unnamed.Log2
import unnamed.TextListAdapter
import xyz.lorvelin.gotv.R
import xyz.lorvelin.gotv.model.LinkPlay
import java.io.File
import java.io.IOException

/**
 * Saves an episode of [Anime] into the app's storage: the episode picked gets its links, and the
 * best direct one (a single file, not an embed page or a stream playlist) is downloaded.
 */
class DownloaderActivity : BaseActivity(), LinksListener {

    companion object {
        fun start(activity: Activity, anime: Anime) {
            activity.startActivity(Intent(activity, DownloaderActivity::class.java).putExtra("anime", anime))
        }
    }

    private lateinit var anime: Anime
    private var episodeIndex = 0
    private var linkSearch: Disposable? = null
    private var downloading = false
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        anime = intent.getParcelableExtra("anime")!!
        setContentView(R.layout.activity_downloader)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = anime.title()
        episodes.layoutManager = LinearLayoutManager(this)
        episodes.adapter = TextListAdapter(anime.episodes(), ::label) { _, position -> findLinks(position) }
    }

    override fun onDestroy() {
        linkSearch?.dispose()
        disposables.dispose()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    private fun label(episode: Episode) =
        if (anime.isMovie()) anime.title() else getString(R.string.episode_label, episode.season, episode.name)

    private fun findLinks(index: Int) {
        if (downloading) return
        episodeIndex = index
        linkSearch?.dispose()
        progress.progress = 0
        status.text = getString(R.string.download_finding_links, label(anime.episodes()[index]))
        linkSearch = LinkRepository.getLinks(this, anime, index, this)
    }

    // The first batch holding a direct link decides: its highest quality one is saved.
    override fun onLinksLoaded(links: List<LinkPlay>) {
        if (downloading) return
        val best = links.filter { !it.isEmbed && it.type != "dash" && !it.link.contains("m3u8") }
            .maxByOrNull { it.quality } ?: return
        downloading = true
        linkSearch?.dispose()
        save(best)
    }

    private fun save(link: LinkPlay) {
        val label = label(anime.episodes()[episodeIndex])
        val name = (if (anime.isMovie()) label else anime.title() + " " + label).replace("[^\\w .-]+".toRegex(), "_")
        val extension = link.link.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "mp4")
        val file = File(getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: filesDir, "$name.$extension")
        status.text = getString(R.string.download_progress, 0)
        disposables.add(Observable.create<Int> { emitter ->
            val request = Request.Builder().url(link.link).apply {
                if (link.referer.isNotEmpty()) header("Referer", link.referer)
                if (link.userAgent.isNotEmpty()) header("User-Agent", link.userAgent)
                if (link.cookie.isNotEmpty()) header("Cookie", link.cookie)
                if (link.origin.isNotEmpty()) header("Origin", link.origin)
            }.build()
            OkHttpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${link.link}")
                val body = response.body!!
                val total = body.contentLength()
                var done = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            if (total > 0) emitter.onNext((done * 100 / total).toInt())
                        }
                    }
                }
            }
            emitter.onComplete()
        }.distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                progress.progress = it
                status.text = getString(R.string.download_progress, it)
            }, {
                Log2.error(it)
                file.delete()
                downloading = false
                status.text = getString(R.string.download_failed)
            }, {
                downloading = false
                progress.progress = 100
                status.text = getString(R.string.download_done, file.path)
            }))
    }
}
