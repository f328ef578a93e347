package unnamed

import okhttp3.Interceptor
import okhttp3.Response

/** Sends the embed host's [origin] as Origin, and marks the request as an XHR when [xhr]. */
class UpstreamHeaderInterceptor(private val origin: String, private val xhr: Boolean) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().header("Origin", origin)
        if (xhr) request.header("X-Requested-With", "XMLHttpRequest")
        return chain.proceed(request.build())
    }
}

/** Gives [referer] as the Referer of requests that carry none (or an empty one). */
class UpstreamRefererInterceptor(private val referer: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!request.header("Referer").isNullOrEmpty()) return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Referer", referer).build())
    }
}

