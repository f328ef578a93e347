package unnamed

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url

/** 123Movies: search and title pages, and the JSON calls for a title's episodes and an episode's player. */
interface Site123MoviesApi {
    @GET("search")
    fun searchPage(@Query("keyword") keyword: String): Call<ResponseBody>

    @GET
    fun detailPage(@Url path: String): Call<ResponseBody>

    /** {"html": the servers (div.server) with their episode anchors}; [url] is the title page. */
    @GET("ajax/episode/list")
    fun episodeList(@Query("id") id: String, @Header("Referer") url: String): Call<JSONObject>

    /** {"target": the player's url} of episode [id] on [server]. */
    @GET("ajax/episode/info")
    fun episodeInfo(@Query("id") id: String, @Query("server") server: String, @Header("Referer") url: String): Call<JSONObject>

    companion object {
        const val baseUrl = "https://123movies.to"

        val instance: Site123MoviesApi by lazy {
            Retrofit.Builder().baseUrl(baseUrl).client(OkHttpClient())
                .addConverterFactory(JsonObjectConverterFactory).build().create(Site123MoviesApi::class.java)
        }
    }
}
