/*
 * Declares the TMDB v3 endpoints for genres, title details, recommendations, videos, search, genre
 * discovery and lists, each taking the api key as a query parameter. Call methods run when the
 * caller executes them. The two Observable ones are adapted by the RxJava2 adapter.
 */
package unnamed

import io.reactivex.Observable
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/** TMDB API v3; `type` is "movie" or "tv". */
interface TmdbApi {
    @GET("genre/movie/list")
    fun genres(@Query("api_key") apiKey: String, @Query("language") language: String): Call<JSONObject>

    /**
     * The type argument fills {type}, so one method serves both movie and tv ids.
     */
    @GET("{type}/{id}")
    fun details(
        @Path("type") type: String, @Path("id") id: String,
        @Query("api_key") apiKey: String, @Query("language") language: String
    ): Call<JSONObject>

    @GET("{type}/{id}/recommendations")
    fun recommendations(
        @Path("type") type: String, @Path("id") id: String,
        @Query("api_key") apiKey: String, @Query("language") language: String, @Query("page") page: Int
    ): Call<JSONObject>

    @GET("{type}/{id}/videos")
    fun videos(
        @Path("type") type: String, @Path("id") id: String,
        @Query("api_key") apiKey: String, @Query("language") language: String
    ): Call<JSONObject>

    /** Movies and series together (people too; the loader skips them). */
    @GET("search/multi")
    fun search(
        @Query("api_key") apiKey: String, @Query("language") language: String,
        @Query("query") query: String, @Query("page") page: Int
    ): Call<JSONObject>

    /**
     * The RxJava2 adapter makes this request when the Observable is subscribed, on the subscribing
     * thread, because its factory is created without a scheduler.
     */
    @GET("discover/movie")
    fun fetchMoviesByGenre(
        @Query("with_genres") genreId: String, @Query("api_key") apiKey: String,
        @QueryMap params: Map<String, String>, @Query("page") page: Int
    ): Observable<JSONObject>

    /** A TMDB list: its titles come as "items", which parseSearchResults reads. */
    @GET("list/{id}")
    fun fetchCollection(
        @Path("id") id: String, @Query("api_key") apiKey: String, @QueryMap params: Map<String, String>
    ): Observable<JSONObject>

    companion object {
        const val BASE_URL = "https://api.themoviedb.org/3/"

        // Built on first use. JSON bodies become JSONObject through JsonObjectConverterFactory.
        // Relative paths resolve against BASE_URL, whose trailing slash Retrofit requires.
        val instance: TmdbApi by lazy {
            Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(OkHttpClient())
                .addConverterFactory(JsonObjectConverterFactory)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(TmdbApi::class.java)
        }
    }
}
