/*
 * STAND-IN, NOT PART OF THE APP. An in-memory copy of the ISP's app backend, used only by tests
 * and manual runs on this machine. It serves every endpoint of the backend contract under
 * /v2/api/app/v1/ on 127.0.0.1 with the JDK's HttpServer. It keeps accounts, tokens, bills, line
 * state, usage, feed, tickets, remote sessions, reports, devices, the version record and the speed
 * test rule in memory, and works out every reply from the request and that state. The provider
 * runs the real backend; this file is never packaged into the app.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.Random
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class Backend {
    companion object {
        const val PREFIX = "/v2/api/app/v1/"
        const val SPEED_GAP_MS = 180_000L
        private const val JSON_TYPE = "application/json; charset=utf-8"
        private const val HTML_TYPE = "text/html; charset=utf-8"
        val KINDS = linkedMapOf("no_net" to "নেট নেই", "slow" to "স্লো", "wire" to "তার/লাইন",
            "router" to "রাউটার/WiFi", "bill" to "বিল", "other" to "অন্য")
        val WHY_TITLES = mapOf("los" to "ফাইবার লাইনে সিগন্যাল নেই (LOS)", "laser" to "লেজার সিগন্যাল দুর্বল",
            "pppoe" to "PPPoE লগইন হচ্ছে না", "router" to "রাউটার থেকে সাড়া নেই")
        private const val ALL_WELL = "সব ঠিক আছে"
        private val STATUSES = setOf("open", "working", "resolved", "closed")
        private val TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        private val DAY = DateTimeFormatter.ofPattern("MM-dd")
        private val CHUNK = ByteArray(65536).also { Random(7).nextBytes(it) }
        private const val DEFAULT_CONFIG =
            """{"min_version":1,"helpline":"09610000000","remote":{"hide":[],"maintenance":{"on":false},"menu":[]}}"""

        /** Western digits to Bengali ones, for messages shown as they are. */
        fun bn(x: Any): String = x.toString().map { if (it in '0'..'9') '০' + (it - '0') else it }.joinToString("")

        /** A JSON object whose null values stay as JSON null (Android's put(k, null) would drop the key). */
        fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
    }

    /** One reply: a JSON object, or raw bytes of the given type. */
    class Reply(val code: Int, val json: JSONObject?, val bytes: ByteArray? = null, val type: String = JSON_TYPE)
    private class Fail(val code: Int, override val message: String) : Exception(message)

    private class Account(val user: String, val password: String, val name: String, val phone: String,
                          val pkg: String, val address: String, var lineIp: String, val billId: Int) {
        var online = true; var why: String? = null; var whyTitle: String? = null; var dbm: Double? = -19.5
        var checkedAt = ""; var downBps = 0L; var upBps = 0L
        val usage = sortedMapOf<LocalDate, LongArray>()             // day -> [down, up] bytes
        var amount = 0; var paid = 0
        val payments = mutableListOf<JSONObject>()                  // newest first
        var device: JSONObject? = null
        var speedTid: String? = null; var speedAt = 0L
    }
    private class Ticket(val id: Int, val user: String, val kind: String, val subject: String,
                         val details: String, val reportId: Int?, val createdAt: String) {
        var status = "open"; val replies = JSONArray(); var rating: JSONObject? = null
    }
    private class Session(val sid: String, val user: String, val staff: String, val reason: String,
                          val minutes: Int, val askUntil: Long, val createdAt: String) {
        var state = "pending"; var token: String? = null; var acceptedAt = 0L
    }

    private val accounts = linkedMapOf<String, Account>()
    private val tokens = HashMap<String, String>()                  // token -> user
    private val tickets = linkedMapOf<Int, Ticket>()
    private val sessions = linkedMapOf<String, Session>()
    private val feed = mutableListOf<JSONObject>()                  // each carries "user" (null = everyone)
    private val reports = mutableListOf<JSONObject>()
    private val funLinks = JSONArray()
    private var config = JSONObject(DEFAULT_CONFIG)
    private var version = obj("code" to 26, "name" to "2.6", "notes" to "")
    private var ticketSeq = 100; private var feedSeq = 0; private var reportSeq = 0; private var sessionSeq = 0
    private val rnd = SecureRandom()
    private val now: Long get() = System.currentTimeMillis()

    /** What remote/<sid>/accept hands out; Relay.start() points it at itself. */
    @Volatile var relayUrl: String = "ws://127.0.0.1:1/agent"

    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext(PREFIX) { handle(it) }; executor = pool
    }
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port$PREFIX"

    fun start(): Backend { server.start(); return this }
    fun stop() { server.stop(0); pool.shutdownNow() }

    init { seed() }

    private fun seed() {
        val today = LocalDate.now(); val month = YearMonth.now()
        accounts["rahim01"] = Account("rahim01", "1234", "রহিম উদ্দিন", "01711000001", "২০ Mbps",
            "বাড়ি ১২, রোড ৫, মিরপুর, ঢাকা", "127.0.0.1", 5001).apply {
            amount = 1050; downBps = 12_400_000; upBps = 1_800_000
            payments += obj("at" to month.minusMonths(1).atDay(4).toString(), "amount" to 1050, "method" to "bKash")
        }
        accounts["karim02"] = Account("karim02", "5678", "করিম মিয়া", "01811000002", "১০ Mbps",
            "বাসা ৩, উত্তরা, ঢাকা", "10.9.9.9", 5002).apply {
            amount = 800; paid = 800; downBps = 4_100_000; upBps = 600_000
            payments += obj("at" to month.atDay(3).toString(), "amount" to 800, "method" to "Nagad")
            payments += obj("at" to month.minusMonths(1).atDay(5).toString(), "amount" to 800, "method" to "Nagad")
        }
        for (a in accounts.values) {
            a.checkedAt = stamp()
            val r = Random(a.user.hashCode().toLong())
            for (i in 0L..44L) {
                val down = 400_000_000L + r.nextInt(3_000_000) * 1000L
                a.usage[today.minusDays(i)] = longArrayOf(if (i == 0L) down / 3 else down, down / (6 + r.nextInt(7)))
            }
        }
        val t = Ticket(++ticketSeq, "rahim01", "slow", "স্লো — সন্ধ্যায় গতি কমে যায়", "সন্ধ্যায় গতি কমে যায়",
            null, LocalDateTime.now().minusDays(5).format(TS))
        t.status = "resolved"
        t.replies.put(obj("from" to "সাপোর্ট টিম", "text" to "লাইন ঠিক করা হয়েছে, এখন দেখুন।", "at" to LocalDateTime.now().minusDays(4).format(TS)))
        tickets[t.id] = t
        feed += obj("id" to ++feedSeq, "user" to null, "title" to "স্বাগতম!", "body" to "নতুন অ্যাপে বিল, লাইন আর সাপোর্ট এক জায়গায়।",
            "at" to LocalDateTime.now().minusDays(2).format(TS), "open" to null)
        feed += obj("id" to ++feedSeq, "user" to "rahim01", "title" to "বিল তৈরি হয়েছে", "body" to "এই মাসের বিল ৳১০৫০, শেষ তারিখ ২৫ তারিখ।",
            "at" to LocalDateTime.now().minusHours(3).format(TS), "open" to "bill")
        funLinks.put(obj("title" to "আজকের কুইজ", "sub" to "৫টি প্রশ্ন, মজার উত্তর", "url" to "/fun/quiz"))
        funLinks.put(obj("title" to "ইন্টারনেট কীভাবে চলে", "sub" to "ছোট গল্পে বোঝা", "url" to "/fun/how-internet-works"))
        funLinks.put(obj("title" to "বিবিসি বাংলা", "sub" to "খবর (বাইরের সাইট)", "url" to "https://www.bbc.com/bengali"))
    }

    // ── helpers for tests (same code paths as HTTP) ──

    /** Signs [user] in with its stored password and returns the new token. */
    fun tokenFor(user: String): String = synchronized(this) {
        val a = accounts[user] ?: error("stand-in has no account $user")
        login(a.user, a.password).json!!.getString("token")
    }

    /** True while [token] is the agent_token handed out for accepted session [sid] and its minutes last. */
    fun agentTokenValid(sid: String, token: String): Boolean = synchronized(this) {
        val s = sessions[sid] ?: return false
        s.state == "accepted" && s.token == token && now < s.acceptedAt + s.minutes * 60_000L
    }

    /** Runs one request without HTTP; [path] is relative to base and may carry a query. Returns (status, reply). */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        val q = query(path.substringAfter('?', ""))
        val r = dispatch(method, path.substringBefore('?'), q, body?.toString()?.toByteArray() ?: ByteArray(0),
            token?.let { "Bearer $it" }, "127.0.0.1")
        return r.code to (r.json ?: obj("text" to String(r.bytes ?: ByteArray(0))))
    }

    /** POSTs an admin endpoint ("admin/" is added) and returns its reply, failing on an error status. */
    fun admin(path: String, body: JSONObject = JSONObject()): JSONObject {
        val (code, j) = call("POST", "admin/$path", body)
        check(code in 200..299) { "admin/$path -> $code $j" }
        return j
    }

    fun askRemote(user: String, staff: String = "সাপোর্ট টিম", reason: String = "রাউটারের সেটিং দেখা",
                  minutes: Int = 30, answerSeconds: Int = 120): String = admin("remote", obj("user" to user, "staff" to staff,
        "reason" to reason, "minutes" to "$minutes", "answer_seconds" to "$answerSeconds")).getString("sid")

    /** pending / expired / accepted / denied / stopped, or null for an unknown sid. */
    fun sessionState(sid: String): String? = synchronized(this) { sessions[sid]?.let { stateOf(it) } }

    fun setLine(user: String, online: Boolean, why: String?, whyTitle: String? = null, dbm: Double? = -19.5) {
        admin("line", obj("user" to user, "online" to "$online", "why" to why, "why_title" to whyTitle, "dbm" to dbm?.toString()))
    }
    fun addFeed(user: String?, title: String, body: String, open: String? = null): Int =
        admin("feed", obj("user" to user, "title" to title, "body" to body, "open" to open)).getInt("id")
    fun pay(user: String, amount: Int, method: String = "bKash") { admin("pay", obj("user" to user, "amount" to "$amount", "method" to method)) }

    // ── HTTP ──

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix(PREFIX)
            val q = query(ex.requestURI.rawQuery ?: "")
            val auth = ex.requestHeaders.getFirst("Authorization")
            when {
                ex.requestMethod == "GET" && path == "speed" -> download(ex, auth, q)
                ex.requestMethod == "POST" && path == "speed/up" -> send(ex, upload(ex, auth, q))
                else -> send(ex, dispatch(ex.requestMethod, path, q, ex.requestBody.readBytes(), auth,
                    ex.remoteAddress.address.hostAddress))
            }
        } catch (e: IOException) { // the client went away
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { send(ex, Reply(500, obj("msg" to "সার্ভারে সমস্যা হয়েছে"))) }
        } finally { ex.close() }
    }

    private fun send(ex: HttpExchange, r: Reply) {
        val b = r.bytes ?: r.json.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.use { it.write(b) }
    }

    private fun query(raw: String): Map<String, String> = raw.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun dispatch(m: String, p: String, q: Map<String, String>, raw: ByteArray, auth: String?, remote: String): Reply =
        try { synchronized(this) { route(m, p.trim('/'), q, raw, auth, remote) } } catch (f: Fail) { err(f) }

    private fun err(f: Fail) = Reply(f.code, obj("msg" to f.message))
    private fun ok(j: JSONObject) = Reply(200, j)
    private fun okTrue() = ok(obj("ok" to true))
    private fun stamp(): String = LocalDateTime.now().format(TS)
    private fun hex(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun parse(raw: ByteArray): JSONObject = if (raw.isEmpty() || String(raw).isBlank()) JSONObject()
        else runCatching { JSONObject(String(raw)) }.getOrElse { throw Fail(400, "অনুরোধ বোঝা যায়নি") }
    /** A request field as text: null when absent, JSON null, blank or the text "null". */
    private fun JSONObject.str(k: String): String? =
        if (isNull(k)) null else optString(k).trim().takeUnless { it.isEmpty() || it == "null" }
    private fun authed(auth: String?): Account =
        auth?.removePrefix("Bearer ")?.trim()?.let { tokens[it] }?.let { accounts[it] } ?: throw Fail(401, "আবার লগইন করুন")

    private fun route(m: String, p: String, q: Map<String, String>, raw: ByteArray, auth: String?, remote: String): Reply {
        val s = p.split('/')
        val b by lazy { parse(raw) }
        when {
            m == "GET" && p == "login/detect" -> return ok(obj("user" to accounts.values.firstOrNull { it.lineIp == remote }?.user))
            m == "POST" && p == "login" -> return login(b.str("user"), b.str("password"))
            m == "GET" && p == "config" -> return ok(JSONObject(config.toString()))
            m == "GET" && p == "app/version" -> return ok(versionJson())
            m == "GET" && s.size == 3 && s[0] == "app" && s[1] == "download" -> {
                if (s[2] != version.optInt("code").toString()) throw Fail(404, "এই সংস্করণ পাওয়া যায়নি")
                val apk = "stand-in apk: code=${s[2]} name=${version.optString("name")}\n".toByteArray()
                return Reply(200, null, apk, "application/vnd.android.package-archive")
            }
            m == "GET" && p == "pay/page" -> return payPage(q["bill"])
            s[0] == "admin" -> return adminRoute(m, s.drop(1), raw)
        }
        val a = authed(auth)
        return when {
            m == "GET" && p == "me" -> ok(obj("user" to a.user, "name" to a.name, "phone" to a.phone, "package" to a.pkg, "address" to a.address))
            m == "POST" && p == "me/device" -> {
                val d = a.device ?: obj("user" to a.user, "fcm_token" to null, "model" to null, "app_version" to null)
                listOf("fcm_token", "model", "app_version").forEach { k -> b.str(k)?.let { d.put(k, it) } }
                a.device = d; okTrue()
            }
            m == "GET" && p == "bill" -> ok(billJson(a))
            m == "GET" && p == "line" -> ok(lineJson(a))
            m == "POST" && p == "line/check" -> { a.checkedAt = stamp(); ok(lineJson(a)) }
            m == "GET" && p == "usage" -> ok(usageJson(a))
            m == "GET" && p == "traffic/live" -> ok(obj("online" to a.online, "available" to true,
                "down_bps" to if (a.online) a.downBps else 0L, "up_bps" to if (a.online) a.upBps else 0L))
            m == "GET" && p == "feed" -> ok(obj("items" to JSONArray(feed.filter { it.isNull("user") || it.optString("user") == a.user }
                .sortedByDescending { it.getInt("id") }.map { f -> JSONObject(f.toString()).apply { remove("user") } })))
            m == "GET" && p == "fun" -> ok(obj("items" to JSONArray(funLinks.toString())))
            m == "GET" && p == "tickets" -> ok(obj(
                "items" to JSONArray(tickets.values.filter { it.user == a.user }.sortedByDescending { it.id }.map { t ->
                    obj("id" to t.id, "subject" to t.subject, "kind" to t.kind, "status" to t.status, "created_at" to t.createdAt) }),
                "kinds" to JSONArray(KINDS.map { (k, v) -> obj("key" to k, "label" to v) })))
            m == "POST" && p == "tickets" -> {
                val kind = b.str("kind") ?: throw Fail(400, "সমস্যার ধরন বেছে নিন")
                val label = KINDS[kind] ?: throw Fail(400, "এই ধরনের সমস্যা চেনা যায়নি")
                val details = b.str("details") ?: ""
                val first = details.lineSequence().first().take(40)
                openTicket(a, kind, if (first.isEmpty()) label else "$label — $first", details, b.str("report_id")?.toIntOrNull()?.takeIf { it > 0 })
            }
            m == "POST" && p == "tickets/quick" -> {
                val why = b.str("why")
                val kind = when (why) { "los", "laser" -> "wire"; "router" -> "router"; else -> "no_net" }
                val title = b.str("title") ?: why?.let { WHY_TITLES[it] } ?: KINDS.getValue(kind)
                val laser = b.str("laser")?.toDoubleOrNull()?.takeIf { !it.isNaN() }
                openTicket(a, kind, title, "লাইন চেক থেকে: $title" + (laser?.let { "\nলেজার: $it dBm" } ?: ""), null)
            }
            s[0] == "tickets" && s.size == 2 && m == "GET" -> ok(ticketJson(ticketOf(a, s[1])))
            s[0] == "tickets" && s.size == 3 && s[2] == "rate" && m == "POST" -> {
                val t = ticketOf(a, s[1])
                if (t.rating != null) throw Fail(409, "এই টিকিটে আগেই রেটিং দেওয়া হয়েছে")
                if (t.status != "resolved" && t.status != "closed") throw Fail(400, "সমাধান হওয়ার পর রেটিং দিন")
                val stars = b.str("stars")?.toIntOrNull()?.takeIf { it in 1..5 } ?: throw Fail(400, "১ থেকে ৫ তারা দিন")
                t.rating = obj("stars" to stars, "note" to (b.str("note") ?: ""))
                ok(obj("msg" to "ধন্যবাদ! আপনার মতামত পাঠানো হয়েছে"))
            }
            m == "GET" && p == "remote/pending" -> ok(obj("session" to sessions.values.lastOrNull { it.user == a.user && stateOf(it) == "pending" }
                ?.let { x -> obj("sid" to x.sid, "state" to "pending", "staff" to x.staff, "reason" to x.reason,
                    "minutes" to x.minutes, "seconds_left" to (x.askUntil - now + 999) / 1000) }))
            m == "POST" && s.size == 3 && s[0] == "remote" -> {
                val x = sessions[s[1]]?.takeIf { it.user == a.user } ?: throw Fail(404, "অনুরোধ পাওয়া যায়নি")
                when (s[2]) {
                    "accept" -> {
                        if (stateOf(x) != "pending") throw Fail(410, "অনুরোধের সময় শেষ হয়ে গেছে")
                        x.state = "accepted"; x.token = hex(24); x.acceptedAt = now
                        ok(obj("sid" to x.sid, "agent_token" to x.token, "relay_url" to relayUrl, "seconds_left" to x.minutes * 60))
                    }
                    "deny" -> { if (stateOf(x) == "pending") x.state = "denied"; okTrue() }
                    "stop" -> { x.state = "stopped"; okTrue() }
                    else -> throw Fail(404, "পাওয়া যায়নি")
                }
            }
            m == "POST" && p == "reports" -> {
                val text = b.str("report") ?: throw Fail(400, "রিপোর্ট খালি")
                val report = runCatching { JSONObject(text) }.getOrElse { throw Fail(400, "রিপোর্ট বোঝা যায়নি") }
                reports += obj("id" to ++reportSeq, "user" to a.user, "source" to (b.str("source") ?: ""), "report" to report, "at" to stamp())
                ok(obj("id" to reportSeq))
            }
            else -> throw Fail(404, "পাওয়া যায়নি")
        }
    }

    private fun login(user: String?, pass: String?): Reply {
        if (user == null || pass == null) throw Fail(400, "ইউজার আইডি ও পাসওয়ার্ড দুটোই দিন")
        val a = accounts[user]?.takeIf { it.password == pass } ?: throw Fail(401, "ইউজার আইডি বা পাসওয়ার্ড ভুল")
        val t = hex(16); tokens[t] = a.user
        return ok(obj("token" to t, "name" to a.name))
    }

    private fun versionJson() = JSONObject(version.toString()).put("url", "app/download/${version.optInt("code")}")

    private fun payPage(bill: String?): Reply {
        val a = accounts.values.firstOrNull { it.billId.toString() == bill }
        val html = if (a == null) "<h1>বিল পাওয়া যায়নি</h1>" else
            "<h1>বিল #${a.billId}</h1><p>গ্রাহক: ${a.user} · বাকি: ৳${bn(maxOf(0, a.amount - a.paid))}</p>" +
            "<p>এটি পরীক্ষার স্ট্যান্ড-ইন সার্ভার; এখানে কোনো টাকা নেওয়া হয় না।</p>"
        val page = "<!doctype html><html lang=\"bn\"><head><meta charset=\"utf-8\"><title>বিল পরিশোধ</title></head><body>$html</body></html>"
        return Reply(if (a == null) 404 else 200, null, page.toByteArray(), HTML_TYPE)
    }

    private fun billJson(a: Account): JSONObject {
        val month = YearMonth.now(); val due = maxOf(0, a.amount - a.paid)
        return obj("month" to month.toString(), "amount" to a.amount, "paid" to a.paid, "due" to due,
            "due_date" to month.atDay(25).toString(), "package" to a.pkg, "status" to if (due > 0) "due" else "paid",
            "payments" to JSONArray(a.payments.map { JSONObject(it.toString()) }),
            "pay_url" to if (due > 0) "${base}pay/page?bill=${a.billId}" else null)
    }

    private fun lineJson(a: Account) = obj("online" to a.online, "why" to a.why,
        "why_title" to (a.whyTitle ?: a.why?.let { WHY_TITLES[it] } ?: if (a.online) ALL_WELL else "লাইন বন্ধ"),
        "laser" to a.dbm?.let { obj("dbm" to it) }, "checked_at" to a.checkedAt)

    private fun usageJson(a: Account): JSONObject {
        val today = LocalDate.now()
        fun total(from: LocalDate): JSONObject {
            var d = 0L; var u = 0L
            a.usage.forEach { (day, v) -> if (day in from..today) { d += v[0]; u += v[1] } }
            return obj("down" to size(d), "up" to size(u))
        }
        val days = JSONArray()
        for (i in 6L downTo 0L) {
            val d = today.minusDays(i); val v = a.usage[d] ?: LongArray(2)
            days.put(obj("day" to d.format(DAY), "down" to v[0], "up" to v[1]))
        }
        return obj("days" to days, "today" to total(today), "week" to total(today.minusDays(6)),
            "month" to total(today.withDayOfMonth(1)), "last30" to total(today.minusDays(29)))
    }

    /** Decimal units, as the app's roundSize reads them: "1.2 GB", "310 MB". */
    private fun size(n: Long): String = when {
        n >= 1_000_000_000 -> "%.1f GB".format(Locale.US, n / 1e9)
        n >= 1_000_000 -> "%.0f MB".format(Locale.US, n / 1e6)
        n >= 1_000 -> "%.0f KB".format(Locale.US, n / 1e3)
        else -> "$n B"
    }

    private fun addBytes(a: Account, down: Long, up: Long) {
        val v = a.usage.getOrPut(LocalDate.now()) { LongArray(2) }; v[0] += down; v[1] += up
    }

    private fun openTicket(a: Account, kind: String, subject: String, details: String, reportId: Int?): Reply {
        val t = Ticket(++ticketSeq, a.user, kind, subject, details, reportId, stamp())
        tickets[t.id] = t
        return ok(obj("id" to t.id, "msg" to "টিকিট #${bn(t.id)} খোলা হয়েছে — আমরা শিগগির দেখছি"))
    }

    private fun ticketOf(a: Account, id: String): Ticket =
        id.toIntOrNull()?.let { tickets[it] }?.takeIf { it.user == a.user } ?: throw Fail(404, "টিকিট পাওয়া যায়নি")

    private fun ticketJson(t: Ticket) = obj("id" to t.id, "subject" to t.subject, "kind" to t.kind, "kind_label" to KINDS[t.kind],
        "status" to t.status, "details" to t.details, "created_at" to t.createdAt, "report_id" to t.reportId,
        "replies" to JSONArray(t.replies.toString()), "rating" to t.rating?.let { JSONObject(it.toString()) })

    private fun stateOf(x: Session) = if (x.state == "pending" && now >= x.askUntil) "expired" else x.state

    private fun sessionJson(x: Session): JSONObject {
        val left = when (stateOf(x)) {
            "pending" -> (x.askUntil - now + 999) / 1000
            "accepted" -> maxOf(0L, (x.acceptedAt + x.minutes * 60_000L - now + 999) / 1000)
            else -> 0L
        }
        return obj("sid" to x.sid, "user" to x.user, "state" to stateOf(x), "staff" to x.staff, "reason" to x.reason,
            "minutes" to x.minutes, "seconds_left" to left, "created_at" to x.createdAt, "agent_token" to x.token)
    }

    // ── admin (no token) ──

    private fun adminRoute(m: String, s: List<String>, raw: ByteArray): Reply {
        val b by lazy { parse(raw) }
        val p = s.joinToString("/")
        fun acc() = b.str("user")?.let { accounts[it] } ?: throw Fail(404, "অ্যাকাউন্ট পাওয়া যায়নি")
        fun long(k: String) = b.str(k)?.toLongOrNull() ?: throw Fail(400, "$k সংখ্যা দিন")
        return when {
            m == "POST" && p == "config" -> { config = parse(raw); okTrue() }
            m == "POST" && p == "line" -> {
                val a = acc()
                if (b.has("why")) a.why = b.str("why")
                a.online = b.str("online")?.toBoolean() ?: (a.why == null)
                if (b.has("why_title")) a.whyTitle = b.str("why_title")
                b.str("line_ip")?.let { a.lineIp = it }
                if (b.has("dbm")) a.dbm = b.str("dbm")?.toDoubleOrNull()?.takeIf { !it.isNaN() }
                a.checkedAt = stamp(); okTrue()
            }
            m == "POST" && p == "feed" -> {
                val user = b.str("user")?.also { if (it !in accounts) throw Fail(404, "অ্যাকাউন্ট পাওয়া যায়নি") }
                feed += obj("id" to ++feedSeq, "user" to user, "title" to (b.str("title") ?: ""), "body" to (b.str("body") ?: ""),
                    "at" to stamp(), "open" to b.str("open"))
                ok(obj("id" to feedSeq))
            }
            m == "POST" && s.size == 2 && s[0] == "tickets" -> {
                val t = s[1].toIntOrNull()?.let { tickets[it] } ?: throw Fail(404, "টিকিট পাওয়া যায়নি")
                b.str("status")?.let { if (it !in STATUSES) throw Fail(400, "অজানা অবস্থা: $it"); t.status = it }
                b.str("reply")?.let { t.replies.put(obj("from" to (b.str("from") ?: "সাপোর্ট টিম"), "text" to it, "at" to stamp())) }
                okTrue()
            }
            m == "POST" && p == "remote" -> {
                val a = acc()
                val minutes = b.str("minutes")?.toIntOrNull() ?: 30
                val answer = b.str("answer_seconds")?.toIntOrNull() ?: 120
                val x = Session("s${++sessionSeq}-${hex(4)}", a.user, b.str("staff") ?: "সাপোর্ট টিম", b.str("reason") ?: "",
                    minutes, now + answer * 1000L, stamp())
                sessions[x.sid] = x; ok(obj("sid" to x.sid))
            }
            m == "GET" && s.size == 2 && s[0] == "remote" ->
                ok(sessionJson(sessions[s[1]] ?: throw Fail(404, "অনুরোধ পাওয়া যায়নি")))
            m == "GET" && p == "reports" -> ok(obj("items" to JSONArray(reports.map { JSONObject(it.toString()) })))
            m == "GET" && p == "devices" -> ok(obj("items" to JSONArray(accounts.values.mapNotNull { it.device?.let { d -> JSONObject(d.toString()) } })))
            m == "POST" && p == "version" -> {
                val code = b.str("code")?.toIntOrNull() ?: throw Fail(400, "code সংখ্যা দিন")
                version = obj("code" to code, "name" to (b.str("name") ?: "${code / 10}.${code % 10}"), "notes" to (b.str("notes") ?: ""))
                okTrue()
            }
            // Beyond the contract, for tests: live figures, extra usage bytes and a payment.
            m == "POST" && p == "traffic" -> { val a = acc(); a.downBps = long("down_bps"); a.upBps = long("up_bps"); okTrue() }
            m == "POST" && p == "usage" -> { addBytes(acc(), long("down"), long("up")); okTrue() }
            m == "POST" && p == "pay" -> {
                val a = acc(); val amount = long("amount").toInt()
                a.paid += amount
                a.payments.add(0, obj("at" to LocalDate.now().toString(), "amount" to amount, "method" to (b.str("method") ?: "bKash")))
                okTrue()
            }
            else -> throw Fail(404, "পাওয়া যায়নি")
        }
    }

    // ── speed test: streamed outside the lock ──

    /** Checks the token, then [bad] (a 400 message), then the one-test-per-180-s rule, and records this test. */
    private fun speedGate(auth: String?, tid: String?, bad: String?): Pair<Account?, Reply?> = try {
        synchronized(this) {
            val a = authed(auth)
            if (bad != null) throw Fail(400, bad)
            val t = tid?.takeIf { it.isNotBlank() } ?: throw Fail(400, "টেস্ট আইডি নেই")
            val wait = SPEED_GAP_MS - (now - a.speedAt)
            if (a.speedTid != null && a.speedTid != t && wait > 0)
                throw Fail(429, "একটু আগেই টেস্ট হয়েছে — ${bn((wait + 999) / 1000)} সেকেন্ড পরে আবার চাপুন।")
            a.speedTid = t; a.speedAt = now
            a to null
        }
    } catch (f: Fail) { null to err(f) }

    private fun download(ex: HttpExchange, auth: String?, q: Map<String, String>) {
        val mb = q["mb"]?.toIntOrNull()
        val (a, no) = speedGate(auth, q["t"], if (mb == null || mb !in 1..1024) "mb ১ থেকে ১০২৪ দিন" else null)
        if (no != null || a == null || mb == null) { send(ex, no!!); return }
        val len = mb.toLong() shl 20
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, len)
        var sent = 0L
        try {
            ex.responseBody.use { o -> while (sent < len) { val n = minOf(CHUNK.size.toLong(), len - sent).toInt(); o.write(CHUNK, 0, n); sent += n } }
        } finally { synchronized(this) { addBytes(a, sent, 0) } }
    }

    private fun upload(ex: HttpExchange, auth: String?, q: Map<String, String>): Reply {
        val (a, no) = speedGate(auth, q["t"], null)
        var n = 0L; val buf = ByteArray(65536)
        ex.requestBody.use { i -> while (true) { val k = i.read(buf); if (k < 0) break; n += k } }  // drained even when refused
        if (no != null || a == null) return no!!
        synchronized(this) { addBytes(a, 0, n) }
        return ok(obj("bytes" to n))
    }
}
