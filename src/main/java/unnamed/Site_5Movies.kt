package unnamed

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url

/** 5Movies' pages: a title or episode page by its url, and the search page. */
interface Site_5Movies {
    @GET
    fun getPage(@Url url: String): Call<ResponseBody>

    @GET
    fun getPage(@Url url: String, @Header("Referer") referer: String): Call<ResponseBody>

    /** [keyword] comes form-encoded already ("iron+man"). */
    @GET("search.php")
    fun search(@Query("q", encoded = true) keyword: String): Call<ResponseBody>

    companion object {
        const val baseUrl = "https://5movies.to"

        val instance: Site_5Movies by lazy {
            Retrofit.Builder().baseUrl(baseUrl).client(OkHttpClient()).build().create(Site_5Movies::class.java)
        }
    }
}
