/*
 * Runs a foreground service that keeps one WebSocket to a relay URL and answers its "req" messages
 * by replaying each as an HTTP call to the WiFi network's default IPv4 gateway, returning status,
 * headers and a Base64 body. onStartCommand stores the session details, shows the notification,
 * arms an expiry timer and calls connect. connect finds a WiFi network with a private gateway,
 * builds a client bound to it, and opens the relay socket over that WiFi if it is validated, or
 * else over a requested cellular network. Listener callbacks and netWatch schedule reconnects, and
 * again adds backoff between them. finish is the single teardown path: the stopped flag makes it
 * run once and cancels every pending retry, while RemoteState and the notification text show
 * session progress.
 */
package com.lorriro.isp.customer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64

import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import okhttp3.Dns
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

// ═══════════════════════════════════════════════════════════════
//  Agent. Holds ONE outbound WebSocket to the
//  relay; forwards HTTP(S) requests it receives to the WiFi router's
//  gateway IP, over the phone's WiFi link only.
//  There is no generic proxy/VPN/tunnel-to-the-internet
//  here: every request is checked against a fixed allowlist of router
//  web-panel ports on the private-range gateway, same-origin only.
// ═══════════════════════════════════════════════════════════════
class RemoteAgentService : Service() {
    /**
     * Static entry points let callers create the channel and start or stop the service without
     * holding an instance.
     */
    companion object {
        private const val CHANNEL = "remote"
        private const val NOTE_ID = 4242
        const val ACTION_STOP = "stop"
        /**
         * Must run before startForeground, because the notification is built for the CHANNEL id;
         * onStartCommand calls it each time.
         */
        fun channel(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "রিমোট সাপোর্ট",
                NotificationManager.IMPORTANCE_LOW))
        /**
         * startForegroundService obliges the service to call startForeground soon, which
         * onStartCommand does once the three required extras are present.
         */
        fun start(ctx: Context, sid: String, token: String, relay: String, endsAt: Long) {
            val i = Intent(ctx, RemoteAgentService::class.java)
                .putExtra("sid", sid).putExtra("token", token)
                .putExtra("relay", relay).putExtra("ends_at", endsAt)
            ctx.startForegroundService(i)
        }
        /**
         * Sends an intent with ACTION_STOP through onStartCommand rather than calling stopService,
         * so teardown goes through finish and the server is told.
         */
        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, RemoteAgentService::class.java).setAction(ACTION_STOP))
        }
    }

    /**
     * SupervisorJob keeps one failed request coroutine from cancelling the others; scope is
     * cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Timers and reconnects are posted here, so finish can drop them all with
     * removeCallbacksAndMessages(null).
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var cm: ConnectivityManager

    private var sid = ""
    private var token = ""
    private var relay = ""
    private var endsAt = 0L
    private var ws: WebSocket? = null
    /**
     * Backoff exponent for again; reset to 0 when the relay sends "ready".
     */
    private var retry = 0
    /**
     * Set only by finish and never cleared; every delayed connect checks it, so no retry outlives
     * a stopped session.
     */
    private var stopped = false

    // which link carries this session's traffic
    private var wifiNet: Network? = null        // local router side
    /**
     * Non-null only while a cellular request is registered; releaseCell unregisters it and clears
     * serverNet too.
     */
    private var cellCb: ConnectivityManager.NetworkCallback? = null
    private var serverNet: Network? = null      // mobile-data side (→ server)
    /**
     * Dotted IPv4 gateway of the chosen WiFi; handle refuses every request while it is null.
     */
    private var gateway: String? = null
    /**
     * Rebuilt on each connect so that router calls follow the current WiFi network.
     */
    private var routerClient: OkHttpClient? = null

    // WiFi appearing/disappearing mid-session → rebuild both directions
    private val netWatch = object : ConnectivityManager.NetworkCallback() {
        // Fires for any network, because the callback is registered with an empty request; the 1.5
        // s delay lets link properties settle, and nothing runs if a socket is already open.
        override fun onAvailable(n: Network) {
            // re-evaluate after a short delay
            main.postDelayed({ if (!stopped && ws == null) connect() }, 1500)
        }
        // Only the loss of one of this session's two networks drops the socket; a reconnect is
        // then forced even if ws had been set again in the meantime.
        override fun onLost(n: Network) {
            if (n != wifiNet && n != serverNet) return
            ws?.cancel(); ws = null
            main.postDelayed({ if (!stopped) connect() }, 1500)
        }
    }

    /**
     * Intents arrive here both for start and for the notification's stop action.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            finish("customer_stopped", tellServer = true)
            return START_NOT_STICKY
        }
        // A missing sid, token or relay returns before startForeground, leaving earlier fields
        // untouched.
        sid = intent?.getStringExtra("sid") ?: return START_NOT_STICKY
        token = intent.getStringExtra("token") ?: return START_NOT_STICKY
        relay = intent.getStringExtra("relay") ?: return START_NOT_STICKY
        // With no ends_at extra the session lasts 30 minutes from now.
        endsAt = intent.getLongExtra("ends_at", System.currentTimeMillis() + 30 * 60_000)
        Api.init(this)
        cm = getSystemService(ConnectivityManager::class.java)
        channel(this)
        val n = notification("রিমোট সাপোর্ট চালু হচ্ছে…")
        // The connected-device type overload is used only on API 29 and up.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        else startForeground(NOTE_ID, n)
        RemoteState.running = true; RemoteState.sid = sid
        RemoteState.endsAt = endsAt; RemoteState.status = "connecting"

        // The delay is never below 1 s, so an endsAt already in the past still ends the session
        // one second later, without telling the server.
        main.postDelayed({ finish("expired", tellServer = false) },
            (endsAt - System.currentTimeMillis()).coerceAtLeast(1000))
        // netWatch is registered before the first connect, so a WiFi change during setup still
        // triggers a retry.
        cm.registerNetworkCallback(NetworkRequest.Builder().build(), netWatch)
        connect()
        return START_NOT_STICKY
    }

    // ── establish the two paths ──
    private fun findWifi(): Pair<Network, String>? {
        // Returns the first WiFi network whose default IPv4 route has a private gateway; a WiFi
        // with only IPv6 routes or a public gateway is skipped.
        for (n in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(n) ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
            val lp = cm.getLinkProperties(n) ?: continue
            val gw = lp.routes.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
                ?.gateway?.hostAddress ?: continue
            if (!isPrivate(gw)) continue
            return n to gw
        }
        return null
    }

    // private IPv4 ranges plus the carrier-grade NAT range 100.64.0.0/10
    private fun isPrivate(ip: String): Boolean {
        val p = ip.split('.').mapNotNull { it.toIntOrNull() }
        if (p.size != 4) return false
        return p[0] == 10 ||
            (p[0] == 172 && p[1] in 16..31) ||
            (p[0] == 192 && p[1] == 168) ||
            (p[0] == 100 && p[1] in 64..127)
    }

    /**
     * With no usable WiFi it polls every 5 s; otherwise it rebuilds routerClient and then opens
     * the relay path.
     */
    private fun connect() {
        if (stopped) return
        val (net, gw) = findWifi() ?: run {
            RemoteState.status = "waiting_router"
            update("বাসার WiFi-তে যুক্ত হন — রাউটার পাওয়া যাচ্ছে না")
            main.postDelayed({ if (!stopped && ws == null) connect() }, 5000)
            return
        }
        wifiNet = net; gateway = gw; RemoteState.gateway = gw
        // Socket factory and DNS both come from the WiFi Network, and redirects are not followed,
        // so a 3xx goes back to the relay as it is.
        routerClient = OkHttpClient.Builder()
            .socketFactory(net.socketFactory)                  // LAN over WiFi only
            .dns(object : Dns { override fun lookup(h: String) = net.getAllByName(h).toList() })
            .followRedirects(false).followSslRedirects(false)  // allowlist, not redirects
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS)
            .callTimeout(28, TimeUnit.SECONDS).build()

        val caps = cm.getNetworkCapabilities(net)
        // VALIDATED means the system confirmed internet access on this WiFi; without it, the relay
        // must be reached over cellular.
        val wifiIsInternet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        if (wifiIsInternet) { releaseCell(); open(net, "WiFi") } else {
            // WiFi has no validated internet → reach the server over mobile data.
            RemoteState.via = "মোবাইল ডাটা"
            // A cellular network already granted is reused instead of being requested again.
            if (serverNet != null && cellCb != null) { open(serverNet!!, "মোবাইল ডাটা"); return }
            // onAvailable posts to the main thread and opens the socket only if none exists; a
            // lost serverNet just clears the field, and netWatch handles the reconnect.
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(n: Network) {
                    serverNet = n
                    main.post { if (!stopped && ws == null) open(n, "মোবাইল ডাটা") }
                }
                override fun onLost(n: Network) { if (n == serverNet) serverNet = null }
            }
            releaseCell(); cellCb = cb
            update("মোবাইল ডাটা চালু করুন — WiFi-তে ইন্টারনেট নেই")
            // A failed request is swallowed, so the session stays waiting with the prompt shown
            // until WiFi changes or the timer ends it.
            runCatching {
                cm.requestNetwork(
                    NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cb)
            }
        }
    }

    /**
     * Called when WiFi itself can reach the server, before a new cellular request and on finish.
     */
    private fun releaseCell() {
        cellCb?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        cellCb = null; serverNet = null
    }

    private fun open(net: Network, label: String) {
        // Guards against two sockets when a cellular callback and a delayed retry race.
        if (stopped || ws != null) return
        RemoteState.via = label; RemoteState.status = "connecting"
        update("সার্ভারে যুক্ত হচ্ছে ($label)…")
        // readTimeout 0 disables read timeouts on the long-lived socket, and the 25 s pings keep
        // it alive.
        val client = OkHttpClient.Builder()
            .socketFactory(net.socketFactory)
            .dns(object : Dns { override fun lookup(h: String) = net.getAllByName(h).toList() })
            .pingInterval(25, TimeUnit.SECONDS).connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS).build()
        // The relay gets the bearer token and session id as headers; the listener is tagged with
        // the path label for status text.
        ws = client.newWebSocket(Request.Builder().url(relay)
            .header("Authorization", "Bearer $token")
            .header("X-Session", sid).build(), listener(label))
    }

    private fun listener(label: String) = object : WebSocketListener() {
        override fun onMessage(socket: WebSocket, text: String) {
            // Frames that are not JSON objects, or that have an unknown type, are ignored. "ready"
            // resets the backoff and announces the gateway and ports, "req" is handled off the
            // main thread, and "bye" ends the session.
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (m.optString("type")) {
                "ready" -> {
                    retry = 0
                    socket.send(JSONObject().put("type", "hello")
                        .put("gateway", gateway)
                        .put("ports", JSONArray(ALLOWED_PORTS)).toString())
                    RemoteState.status = "active"
                    update("চালু · রাউটার $gateway · $label দিয়ে")
                }
                "req" -> scope.launch { handle(socket, m) }
                "bye" -> finish(m.optString("reason", "server"), tellServer = false)
            }
        }
        // The identity check keeps a late callback from an old socket from clearing a newer one;
        // an HTTP 403 on the upgrade ends the session instead of retrying.
        override fun onFailure(socket: WebSocket, t: Throwable, response: Response?) {
            if (ws === socket) ws = null
            if (response?.code == 403) { finish("rejected", tellServer = false); return }
            again()
        }
        // The relay's close is answered, so onClosed follows with the relay's code.
        override fun onClosing(socket: WebSocket, code: Int, reason: String) { socket.close(1000, null) }
        // Close code 4000 means the server ended the session; any other close reconnects.
        override fun onClosed(socket: WebSocket, code: Int, reason: String) {
            if (ws === socket) ws = null
            if (code == 4000) { finish("server_ended", tellServer = false); return }
            again()
        }
    }

    /**
     * Only these ports are forwarded, and the same list is sent to the relay in "hello".
     */
    private val ALLOWED_PORTS = listOf(80, 443, 8080)

    private fun again() {
        if (stopped) return
        RemoteState.status = "reconnecting"
        update("আবার যুক্ত হচ্ছে…")
        // Delays double from 2 s: retry 0→2000, 1→4000, 2→8000, 3→16000, 4 or more gives 32000,
        // capped to 30000 ms.
        val wait = (2000L shl retry.coerceAtMost(4)).coerceAtMost(30_000)
        retry++
        main.postDelayed({ if (!stopped && ws == null) connect() }, wait)
    }

    // ── proxy one request, hard-bounded to the router gateway + local ports ──
    private fun handle(socket: WebSocket, m: JSONObject) {
        // Any failure below, validation included, becomes an "err" reply carrying this id.
        val id = m.optInt("id")
        try {
            // A missing port means 80; 443 selects https, 80 and 8080 select plain http.
            val port = m.optInt("port", 80)
            val gw = gateway ?: throw IllegalStateException("not allowed")
            if (port !in ALLOWED_PORTS) throw IllegalStateException("not allowed")
            // A path without a leading slash gets one, so "admin" becomes "/admin".
            val path = m.optString("path", "/").let { if (it.startsWith("/")) it else "/$it" }
            val scheme = if (port == 443) "https" else "http"   // SAME origin, never off-net
            val authority = if (port == 80 || port == 443) gw else "$gw:$port"

            val method = m.optString("method", "GET").uppercase()
            if (method !in listOf("GET","HEAD","POST","PUT","PATCH","DELETE","OPTIONS"))
                throw IllegalStateException("method")
            // An empty or absent body string becomes null rather than decoding zero bytes.
            val raw = m.optString("body").ifEmpty { null }
            val body = raw?.let { Base64.decode(it, Base64.DEFAULT) }

            val hdrs = m.optJSONObject("headers")
            val builder = Headers.Builder()
            hdrs?.keys()?.forEach { k ->
                runCatching { builder.add(k, hdrs.getString(k)) }
            }
            // Whatever Host the relay sent is replaced by the gateway authority.
            builder.removeAll("host"); builder.add("Host", authority)

            val mt = hdrs?.optString("content-type")?.toMediaTypeOrNull()
            // GET and HEAD must have no body in OkHttp; other methods get an empty body when none
            // was sent.
            val reqBody = if (method == "GET" || method == "HEAD") null
                          else (body ?: ByteArray(0)).toRequestBody(mt)

            val req = Request.Builder().url("$scheme://$authority$path")
                .headers(builder.build()).method(method, reqBody).build()
            // Runs on an IO thread and blocks until the router answers or callTimeout (28 s)
            // passes.
            routerClient!!.newCall(req).execute().use { res ->
                val bytes = res.body?.byteStream()?.use { readMax(it, 8 * 1024 * 1024 + 1) }
                    ?: ByteArray(0)
                // Reading stops one byte past 8 MiB, so a body longer than the limit is detected
                // without loading all of it.
                if (bytes.size > 8 * 1024 * 1024) throw IllegalStateException("response over 8 MB")
                val outHeaders = JSONObject()
                // Repeated header names are sent as a JSON array, single ones as a plain string.
                res.headers.names().forEach { name ->
                    val vals = res.headers.values(name)
                    outHeaders.put(name, if (vals.size == 1) vals[0] else JSONArray(vals))
                }
                socket.send(JSONObject().put("type", "res").put("id", id)
                    .put("status", res.code).put("headers", outHeaders)
                    .put("body", Base64.encodeToString(bytes, Base64.NO_WRAP)).toString())
            }
        } catch (e: Exception) {
            socket.send(JSONObject().put("type", "err").put("id", id)
                .put("message", e.message ?: e.javaClass.simpleName).toString())
        }
    }

    /**
     * Each read asks for at most the bytes still allowed, so the result never exceeds max.
     */
    private fun readMax(s: InputStream, max: Int): ByteArray {
        val out = ByteArrayOutputStream(); val buf = ByteArray(65536); var n: Int
        while (out.size() < max) { n = s.read(buf, 0, minOf(buf.size, max - out.size())); if (n < 0) break; out.write(buf, 0, n) }
        return out.toByteArray()
    }

    // ── end: local stop, timer, server ended, destroyed ──
    private fun finish(why: String, tellServer: Boolean) {
        // Every end path (stop action, timer, "bye", close code, 403, destroy) comes through here;
        // later calls do nothing.
        if (stopped) return
        stopped = true
        // Sends "stop" and a normal close with the reason before the reference is dropped.
        ws?.let { runCatching { it.send(JSONObject().put("type", "stop").toString()); it.close(1000, why) } }
        ws = null
        // The server is told over the network only for customer stops and destroy, when a sid is
        // known; the call runs outside scope, which onDestroy cancels right after.
        if (tellServer && sid.isNotEmpty()) CoroutineScope(Dispatchers.IO).launch { runCatching { Api.post("remote/$sid/stop") } }
        runCatching { cm.unregisterNetworkCallback(netWatch) }
        releaseCell()
        // Clears the expiry timer and any pending reconnects posted to main.
        main.removeCallbacksAndMessages(null)
        RemoteState.running = false; RemoteState.status = "ended"; RemoteState.sid = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * If the system destroys the service before finish has run, it tears down as a customer stop;
     * the scope is cancelled afterwards so pending request coroutines end.
     */
    override fun onDestroy() { if (!stopped) finish("destroyed", tellServer = true); scope.cancel(); super.onDestroy() }
    override fun onBind(i: Intent?): IBinder? = null

    /**
     * Reposts under the same NOTE_ID so the existing foreground notification is replaced; errors
     * are swallowed.
     */
    private fun update(text: String) = runCatching {
        getSystemService(NotificationManager::class.java).notify(NOTE_ID, notification(text)) }

    private fun notification(text: String): Notification {
        // Tapping the notification opens MainActivity with "open"="remote" and SINGLE_TOP.
        val open = PendingIntent.getActivity(this, 1,
            Intent(this, MainActivity::class.java).putExtra("open", "remote")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The action's intent carries ACTION_STOP into onStartCommand, the same route as stop().
        val stop = PendingIntent.getService(this, 2,
            Intent(this, RemoteAgentService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The chronometer counts down to endsAt, showing the time left in the session.
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat).setColor(C.brand.toArgb())
            .setContentTitle("রিমোট সাপোর্ট চলছে").setContentText(text)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(open).addAction(0, "বন্ধ করুন", stop)
            .setUsesChronometer(true).setChronometerCountDown(true).setWhen(endsAt)
            .build()
    }
}
