// Part of the stand-ins for the two outside servers (see BackendStub and MtGatewayStub): a loopback
// HTTP server on the port of the base-URL setting that the app reads (backend.url, mt.url).
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

abstract class StubServer(private val urlProperty: String) {
    protected val gson = Gson()
    private var server: HttpServer? = null

    @Synchronized fun start() {
        if (server != null) return
        val port = URI(System.getProperty(urlProperty)).port
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange ->
                val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
                    .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
                val body = exchange.requestBody.readBytes().decodeToString()
                val (status, text) = synchronized(this@StubServer) { answer(exchange.requestMethod, exchange.requestURI.path, query, body) }
                val bytes = text.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    /** Takes the server down, so that calls fail as with an unreachable host; start() brings it back. */
    @Synchronized fun stop() {
        server?.stop(0)
        server = null
    }

    protected abstract fun answer(method: String, path: String, query: Map<String, String>, body: String): Pair<Int, String>
}
