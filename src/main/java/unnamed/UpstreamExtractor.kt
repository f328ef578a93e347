/*
 * Resolves a video host page into playable links off the main thread and delivers them to a
 * callback on the Android main thread. getLinks fetches the page through the lazily built Retrofit
 * service, unpacks every packed eval script, reads the sources array from the unpacked JavaScript
 * and turns each entry into a LinkPlay, expanding HLS master playlists into one link per variant.
 * The page's final URL is kept as the referer for the playlist requests and for every returned
 * link.
 */
package unnamed

import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url
import xyz.lorvelin.gotv.model.LinkPlay
import java.util.regex.Pattern

object UpstreamExtractor {

    /**
     * Built once by getApi; read it only through getApi, since it stays uninitialized until then.
     */
    lateinit var apiService: UpstreamApi

    fun getLinks(originalLink: LinkPlay, callback: UpstreamCallback) {
        Observable
            .create<List<LinkPlay>> { emitter: ObservableEmitter<List<LinkPlay>> ->
                try {
                    val url = originalLink.url
                    val host = originalLink.name
                    // Only an exact method of "get" issues a GET with the stored referer; any
                    // other value posts the link's body.
                    val response = if (originalLink.method == "get") getApi().getPage(url, originalLink.referer).execute() else getApi().postPage(url, originalLink.body.toRequestBody()).execute()
                    // Taken from the final request, so after redirects the referer is the page
                    // actually served.
                    val referer = response.raw().request.url.toUrl().toString()
                    var javascript = ""
                    val page = response.body()!!.string()
                    // The player sources are hidden inside packed eval() scripts
                    val pattern = Pattern.compile("eval\\(function\\(.+")
                    val matcher = pattern.matcher(page)
                    while (matcher.find()) {
                        val script = matcher.group()
                        val unpacker = JsUnpacker(script)
                        javascript += unpacker.unpack()
                    }
                    Log2.debug("UPSTREAM", javascript)
                    var file = javascript.findGroup("sources:(\\[[^\\[]+\\])", 1, "")
                    // Quoting the bare key makes the literal parseable as JSON, e.g.
                    // [{file:"a.m3u8"}] becomes [{"file":"a.m3u8"}]; text that still is not valid
                    // JSON makes JSONArray throw, which ends in the catch below.
                    file = file.replace("file:", "\"file\":")
                    val arr = JSONArray(file.trim())
                    val links = arrayListOf<LinkPlay>()
                    var i = 0
                    val size = arr.length()
                    // The size guard keeps the do-while from reading index 0 of an empty array.
                    if (size > 0) do {
                        val jObj = arr.getJSONObject(i)
                        file = jObj.getString("file")
                        // The check is case-sensitive, so a URL with M3U8 in capitals is added as
                        // a single link without expansion.
                        if (file.contains("m3u8", ignoreCase = false)) {
                            // Expand the master playlist into one link per variant height
                            val playlistCall = getApi().getPage(file, referer)
                            val playlist = playlistCall.execute()
                            // Each variant line gives WxH and the URI on the next line. For
                            // example, "RESOLUTION=1280x720,..." followed by "720.m3u8" adds
                            // height 720, whether or not RESOLUTION is the last attribute. The URI
                            // is resolved against the playlist's URL.
                            val variantPattern = Pattern.compile("#EXT-X-STREAM-INF.+\\d+x(\\d+).*\\n(.+)")
                            val variantMatcher = variantPattern.matcher(playlist.body()!!.string())
                            while (variantMatcher.find()) {
                                val height = variantMatcher.group(1).toInt()
                                file = playlist.raw().request.url.resolve(variantMatcher.group(2))?.toString() ?: variantMatcher.group(2)
                                links.add(LinkPlay(url = file, host = host, height = height, referer = referer))
                            }
                        } else {
                            links.add(LinkPlay(url = file, host = host, referer = referer))
                        }
                        i++
                    } while (i < size)
                    // Reached only when every step succeeded; on any exception nothing is emitted,
                    // so the callback is never called, yet onComplete still runs below.
                    emitter.onNext(links)
                } catch (e: Exception) {
                    Log2.error(e)
                }
                emitter.onComplete()
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { links -> callback.onLinksReceived(links) },
                { e -> Log2.error(Exception(e)) }
            )
    }

    @Synchronized
    fun getApi(): UpstreamApi {
        // @Synchronized keeps two first callers from both building a client.
        if (!::apiService.isInitialized) {
            val client = OkHttpClient.Builder()
            client.addInterceptor(UpstreamHeaderInterceptor("https://upstream.to", false))
            client.addInterceptor(UpstreamRefererInterceptor("https://upstream.to"))
            val logging = HttpLoggingInterceptor()
            // Level NONE keeps the logging interceptor in the chain while logging nothing.
            logging.setLevel(HttpLoggingInterceptor.Level.NONE)
            client.addInterceptor(logging)

            val retrofit = Retrofit.Builder()
                .baseUrl("https://upstream.to")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build())
                .build()

            apiService = retrofit.create<UpstreamApi>(UpstreamApi::class.java)
        }
        return apiService
    }

    interface UpstreamApi {
        @GET
        fun getPage(@Url path: String, @Header("Referer") referer: String): Call<ResponseBody>

        @POST
        fun postPage(@Url path: String, @Body body: RequestBody): Call<ResponseBody>
    }

}
