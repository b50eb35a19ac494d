/*
 * Test HTTP server on a loopback port the OS picks. It answers every path with the same body,
 * written in timed chunks so clients see a slow stream, and records each request's User-Agent.
 */
package pt.observador.mobile.android

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Serves [body] from 127.0.0.1, [chunk] bytes every 50 ms, and keeps the User-Agent of each request.
 */
class LocalServer(
    private val body: ByteArray,
    private val type: String = "text/plain",
    private val chunk: Int = body.size,
) : AutoCloseable {
  /**
   * A thread-safe list, because handlers add to it on pool threads while the test reads it. It
   * holds null for a request without the header.
   */
  val userAgents: MutableList<String?> = CopyOnWriteArrayList()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    executor = Executors.newCachedThreadPool()
    createContext("/") { exchange ->
      userAgents.add(exchange.requestHeaders.getFirst("User-Agent"))
      exchange.responseHeaders.add("Content-Type", type)
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { out ->
        for (start in body.indices step chunk) {
          out.write(body, start, minOf(chunk, body.size - start))
          out.flush()
          if (start + chunk < body.size) Thread.sleep(50)
        }
      }
    }
    start()
  }

  fun url(path: String = "/") = "http://127.0.0.1:${server.address.port}$path"

  override fun close() = server.stop(0)
}
