/*
 * STAND-IN, NOT PART OF THE APP. The provider's WebSocket relay, reduced to what tests of the
 * remote router support need. It is built on OkHttp's MockWebServer and listens on
 * ws://127.0.0.1:<port>/agent. The upgrade is refused with 403 unless the bearer token is the
 * agent_token that the Backend stand-in handed out for the X-Session sid. On open it sends
 * {"type":"ready"} and records the agent's "hello". Tests then send "req" frames and wait for the
 * matching "res"/"err", and can end the session with "bye" or a close code. This file is never
 * packaged into the app.
 */
package stubs

import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class Relay(private val backend: Backend) {
    companion object {
        /** The Base64 body of a "res" frame as UTF-8 text. */
        fun bodyText(res: JSONObject): String = String(Base64.getDecoder().decode(res.optString("body")), Charsets.UTF_8)
    }

    private val server = MockWebServer()
    private val lock = Object()
    private val ids = AtomicInteger()
    private val pending = ConcurrentHashMap<Int, CompletableFuture<JSONObject>>()
    @Volatile private var socket: WebSocket? = null

    /** The latest "hello" from the agent, or null before the first one. */
    @Volatile var hello: JSONObject? = null; private set
    /** How many "hello" frames have arrived (one per connection the agent opens). */
    @Volatile var helloCount = 0; private set
    /** True once the agent has sent {"type":"stop"}. */
    @Volatile var stopped = false; private set

    val port: Int get() = server.port
    val url: String get() = "ws://127.0.0.1:$port/agent"
    val connected: Boolean get() = socket != null

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            webSocket.send(JSONObject().put("type", "ready").toString())
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (m.optString("type")) {
                "hello" -> synchronized(lock) { hello = m; helloCount++; lock.notifyAll() }
                "res", "err" -> pending.remove(m.optInt("id"))?.complete(m)
                "stop" -> stopped = true
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null); gone(webSocket)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    }

    /** Forgets the socket and fails the requests still waiting on it. */
    private fun gone(ws: WebSocket) {
        if (socket !== ws) return
        socket = null
        pending.keys.toList().forEach { id -> pending.remove(id)?.completeExceptionally(IllegalStateException("relay: agent disconnected")) }
    }

    fun start(): Relay {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path?.substringBefore('?') != "/agent") return MockResponse().setResponseCode(404)
                val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
                val sid = request.getHeader("X-Session").orEmpty()
                if (!backend.agentTokenValid(sid, token)) { return MockResponse().setResponseCode(403) }
                return MockResponse().withWebSocketUpgrade(listener)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        backend.relayUrl = url
        return this
    }

    fun stop() {
        socket?.let { runCatching { it.cancel() } }
        socket = null
        runCatching { server.shutdown() }
    }

    /** Waits until [count] "hello" frames have arrived in all, and returns the latest (null on timeout). */
    fun awaitHello(timeoutMs: Long, count: Int = 1): JSONObject? = synchronized(lock) {
        val end = System.currentTimeMillis() + timeoutMs
        while (helloCount < count) {
            val w = end - System.currentTimeMillis()
            if (w <= 0) break
            lock.wait(w)
        }
        if (helloCount >= count) hello else null
    }

    /**
     * Sends a "req" with a new id to the connected agent and returns its "res" or "err" frame.
     * Throws IllegalStateException when no agent is connected, the socket drops first, or
     * nothing comes back within [timeoutMs].
     */
    fun request(port: Int, method: String, path: String, timeoutMs: Long = 10000,
                headers: Map<String, String> = emptyMap(), body: ByteArray? = null): JSONObject {
        val ws = socket ?: throw IllegalStateException("relay: no agent connected")
        val id = ids.incrementAndGet()
        val f = CompletableFuture<JSONObject>().also { pending[id] = it }
        val h = JSONObject().apply { headers.forEach { (k, v) -> put(k, v) } }
        val msg = JSONObject().put("type", "req").put("id", id).put("port", port).put("method", method).put("path", path)
            .put("headers", h).put("body", body?.let { Base64.getEncoder().encodeToString(it) } ?: "")
        if (!ws.send(msg.toString())) { pending.remove(id); throw IllegalStateException("relay: send failed") }
        return try { f.get(timeoutMs, TimeUnit.MILLISECONDS) }
        catch (e: TimeoutException) { pending.remove(id); throw IllegalStateException("relay: no answer to req $id within $timeoutMs ms") }
        catch (e: ExecutionException) { throw e.cause ?: e }
    }

    /** Sends {"type":"bye","reason":..}; false when no agent is connected. */
    fun bye(reason: String): Boolean = socket?.send(JSONObject().put("type", "bye").put("reason", reason).toString()) ?: false

    /** Closes the agent's socket with [code] (4000 = the server ended the session); false when none is connected. */
    fun closeWith(code: Int, reason: String = "relay"): Boolean = socket?.close(code, reason) ?: false
}
