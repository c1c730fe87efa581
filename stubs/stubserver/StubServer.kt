// Stand-in for the servers that the renderer and Prebid talk to (OTA config, log endpoint, trackers,
// win notices), which can't be had here: a local HTTP server that serves what its caller gives it and
// records every request it receives.
package stubserver

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

/** Bound to 127.0.0.1 on [port]: the `stub.port` setting by default, 0 for any free port. */
class StubServer(port: Int = Integer.getInteger("stub.port", 0)) {
    private val bodies = Collections.synchronizedMap(mutableMapOf<String, String>())

    /** Path and query of each request received, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.toString()
            val body = bodies[exchange.requestURI.path]?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}"

    /** Answers GETs of [path] with [body] and 200; any other path gets 404. */
    fun serve(path: String, body: String) {
        bodies[path] = body
    }

    fun stop() = server.stop(0)
}
