package unnamed

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

/** AnimeHay's pages, fetched by url with a Referer. */
object AnimeHayHttp {
    interface Requester {
        @GET
        fun get(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>
    }

    private val requester: Requester by lazy {
        Retrofit.Builder().baseUrl(referer()).client(OkHttpClient()).build().create(Requester::class.java)
    }

    fun requester() = requester

    /** The site's home page, sent as the Referer of its page requests. */
    fun referer() = "http://animehay.tv/"
}

/** Images the category cards are drawn on, one picked at random per card. */
object CategoryCatalog {
    fun all(): List<String> = (1..4).map { "http://animehay.tv/images/texture-$it.jpg" }
}
