/*
 * When subscribed, runs one blocking OkHttp GET, writes the body to a cache file named from the
 * url's hash, and emits that file once before completing.
 */
package unnamed

import android.content.Context
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/** Downloads a subtitle file into the cache, sending the link's referer, and emits the file. */
class SubtitleFileDownloader(context: Context, private val url: String, private val referer: String) :
    ObservableOnSubscribe<File> {

    private val dir = context.cacheDir

    override fun subscribe(emitter: ObservableEmitter<File>) {
        val request = Request.Builder().url(url)
        if (referer.isNotEmpty()) request.header("Referer", referer)
        // use closes the response, and with it the body stream, on every path, including the
        // throw.
        OkHttpClient().newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Subtitle ${response.code}: $url")
            // The same url always maps to the same file, so a repeat download overwrites it.
            val file = File(dir, "subtitle_${url.hashCode()}")
            file.outputStream().use { response.body!!.byteStream().copyTo(it) }
            emitter.onNext(file)
            emitter.onComplete()
        }
    }
}
