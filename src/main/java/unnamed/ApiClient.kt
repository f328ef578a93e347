/*
 * Builds one Retrofit client for a single JSON endpoint, created on first use and reused
 * afterwards. getApi is synchronized, so concurrent first calls create only one instance.
 * Responses are converted by Gson and returned as RxJava2 Observables.
 */
package unnamed

import com.google.gson.JsonObject
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

object ApiClient
{
    private lateinit var api: Api

    @Synchronized
    fun getApi(): Api {
        if(!::api.isInitialized) {
            val builder = OkHttpClient.Builder()
            val logger = HttpLoggingInterceptor()
            // Level NONE makes the interceptor log nothing, though it stays in the chain.
            logger.setLevel(HttpLoggingInterceptor.Level.NONE)
            builder.addInterceptor(logger)
            api = Retrofit.Builder()
                .baseUrl("https://api.myip.com")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(builder.build())
                .build()
                .create(Api::class.java)
        }

        return api
    }

    interface Api {
        @GET("/")
        fun fetchIp(): Observable<JsonObject>
    }
}
