package stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stands in for the sites and services the app calls (TMDB's API and images, and whatever later
 * handlers add), on 127.0.0.1 ports 80 and 443. The app reaches it unchanged through the JVM's
 * host-name file (stubs/hosts) and a trust store holding the test CA (stubs/certs). Each site is a
 * [SiteHandler] in its own file, listed in [handlers]; its data lives in stubs/data.
 * Run by hand: `mvn -q exec:java -Dexec.mainClass=stubs.server.StandInServer` (as root, from the
 * project directory); tests start it through [startOnce].
 */
object StandInServer {
    /** The stubs/ directory: -Dstubs.dir, else ./stubs. */
    val dir = File(System.getProperty("stubs.dir", "stubs"))
    const val PASSWORD = "changeit"

    private fun handlers(): List<SiteHandler> = listOf(TmdbHandler(), TmdbImageHandler(),
        Site5MoviesHandler(),
        Site123MoviesHandler(),
        AnimeHayHandler(),
        EmbedHandler(),
        IpCountryHandler(), StoreHandler())

    fun dataFile(name: String) = File(dir, "data/$name")
    fun json(name: String): JsonElement = dataFile(name).reader().use { JsonParser.parseReader(it) }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("Stand-in server answering on 127.0.0.1:80 and :443")
    }

    /** Starts the server unless this JVM already did. */
    @JvmStatic
    @Synchronized
    fun startOnce() {
        if (System.getProperty("stubs.server.started") != null) return
        start()
        System.setProperty("stubs.server.started", "true")
    }

    fun start() {
        val byHost = handlers().flatMap { h -> h.hosts.map { it to h } }.toMap()
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        val https = HttpsServer.create()
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        for ((server, port) in listOf(HttpServer.create() to 80, https to 443)) {
            server.createContext("/") { serve(it, byHost) }
            server.executor = executor
            bind(server, port)
            server.start()
        }
    }

    /**
     * Made with the JVM's default TLS provider (Conscrypt once Robolectric has installed it), and
     * warmed up at once: a SunJSSE server first used after Conscrypt came in fails its handshakes.
     */
    private fun sslContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12")
        File(dir, "certs/server.p12").inputStream().use { keys.load(it, PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, PASSWORD.toCharArray())
        return SSLContext.getInstance("TLS").apply {
            init(kmf.keyManagers, null, null)
            createSSLEngine()
        }
    }

    /** Another test JVM may hold the port for a while: wait up to two minutes for it. */
    private fun bind(server: HttpServer, port: Int) {
        val until = System.currentTimeMillis() + 120_000
        while (true) {
            try {
                server.bind(InetSocketAddress("127.0.0.1", port), 50)
                return
            } catch (e: BindException) {
                if (System.currentTimeMillis() > until) throw e
                Thread.sleep(500)
            }
        }
    }

    private fun serve(ex: HttpExchange, byHost: Map<String, SiteHandler>) {
        try {
            val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }
            val req = Request(ex.requestMethod, host, ex.requestURI.path, query, ex.requestHeaders, ex.requestBody.readBytes())
            val reply = byHost[host]?.handle(req) ?: Reply.notFound()
            ex.responseHeaders.add("Content-Type", reply.type)
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val body = reply.body
            if (ex.requestMethod == "HEAD") {
                // The server itself sends no length with a HEAD answer: give the GET body's.
                ex.responseHeaders.set("Content-Length", body.size.toString())
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.sendResponseHeaders(reply.status, if (body.isEmpty()) -1 else body.size.toLong())
                if (body.isNotEmpty()) ex.responseBody.write(body)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ex.sendResponseHeaders(500, -1)
        } finally {
            ex.close()
        }
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
}

/** One site (or a few hosts) the stand-in answers for. */
interface SiteHandler {
    val hosts: List<String>
    fun handle(req: Request): Reply
}

class Request(
    val method: String, val host: String, val path: String, val query: Map<String, String>,
    val headers: Map<String, List<String>>, val body: ByteArray
)

class Reply(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(json: Any, status: Int = 200) = Reply(status, "application/json;charset=utf-8", json.toString().toByteArray())
        fun text(text: String, type: String = "text/html;charset=utf-8") = Reply(200, type, text.toByteArray())
        fun notFound() = Reply(404, "text/plain", "Not found".toByteArray())
    }
}
