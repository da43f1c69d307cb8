/*
 * STAND-IN, NOT PART OF THE APP. The customer's home router web panel, which the remote-support
 * agent reaches through the relay. It is a JDK HttpServer: GET / serves a small HTML login page,
 * and any other request gets back its method and path (then its Host header and body) as plain
 * text, so a test can see what arrived. This file is never packaged into the app.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class RouterPage(private val host: String = "127.0.0.1", port: Int = 0) {
    private val wantedPort = port
    companion object {
        const val LOGIN_HTML = """<!doctype html>
<html><head><meta charset="utf-8"><title>Router Login</title></head>
<body><h1>Home Router</h1>
<form method="post" action="/login">
<label>Username <input name="username" value="admin"></label>
<label>Password <input name="password" type="password"></label>
<button type="submit">Login</button>
</form></body></html>
"""
    }

    private var server: HttpServer? = null
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-router").apply { isDaemon = true } }

    /** "METHOD path" of every request served, in order. */
    val requests = CopyOnWriteArrayList<String>()
    val port: Int get() = server?.address?.port ?: wantedPort

    fun start(): RouterPage {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName(host), wantedPort), 0)
        s.createContext("/") { ex ->
            try {
                val target = ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
                val sent = ex.requestBody.readBytes()
                requests += "${ex.requestMethod} $target"
                val (type, body) = if (ex.requestMethod in setOf("GET", "HEAD") && ex.requestURI.path == "/")
                    "text/html; charset=utf-8" to LOGIN_HTML.toByteArray()
                else "text/plain; charset=utf-8" to ("${ex.requestMethod} $target\nHost: ${ex.requestHeaders.getFirst("Host")}\n\n" +
                    String(sent, Charsets.UTF_8)).toByteArray()
                ex.responseHeaders.set("Content-Type", type)
                ex.responseHeaders.set("Server", "stand-in-router")
                if (ex.requestMethod == "HEAD") ex.sendResponseHeaders(200, -1)
                else { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
            } finally { ex.close() }
        }
        s.executor = pool
        s.start()
        server = s
        return this
    }

    fun stop() { server?.stop(0); server = null; pool.shutdownNow() }
}

/** Runs the router's page on its own: RouterPage <address> <port>, as RouterHost starts it. */
fun main(args: Array<String>) {
    RouterPage(args[0], args[1].toInt()).start()
    Thread.currentThread().join()
}
