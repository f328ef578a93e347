package unnamed

import java.net.URI
import okhttp3.ResponseBody
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import retrofit2.Call

/** Host name of [url], e.g. "vidembed.io"; empty when it has none. */
fun hostOf(url: String): String = try {
    URI(url).host ?: ""
} catch (e: Exception) {
    ""
}

fun parse(html: String): Document = Jsoup.parse(html)

/** Runs [call] and gives its body as text. */
fun fetchString(call: Call<*>): String {
    val body = call.execute().body()
    return if (body is ResponseBody) body.string() else body?.toString() ?: ""
}
