package pt.observador.mobile.android

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** Serves [body] from 127.0.0.1 and keeps the User-Agent of each request. */
class LocalServer(private val body: ByteArray, private val type: String = "text/plain") : AutoCloseable {
  val userAgents: MutableList<String?> = CopyOnWriteArrayList()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      userAgents.add(exchange.requestHeaders.getFirst("User-Agent"))
      exchange.responseHeaders.add("Content-Type", type)
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    start()
  }

  fun url(path: String = "/") = "http://127.0.0.1:${server.address.port}$path"

  override fun close() = server.stop(0)
}
