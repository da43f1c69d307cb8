/*
 * Collects WiFi diagnostics on Android and packages them as JSON. rateNearby reads the current
 * connection and the scan results, grades each visible access point by channel overlap and signal
 * strength, counts crowding and picks a least-loaded candidate channel. snapshot reruns that
 * rating only when location permission is granted and the active network is WiFi, and caches the
 * JSON in shared preferences when nearby networks were found. run works on the IO dispatcher: it
 * rates nearby WiFi once, reports steps through onStep, samples RSSI about once a second through
 * onLive until the deadline, then builds a summary and report, posts it through Api and keeps the
 * returned id.
 */
package com.lorriro.isp.customer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build

import androidx.core.content.ContextCompat

import java.net.InetSocketAddress
import java.net.Socket

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

// Diagnostic helpers: nearby-WiFi rating, a cached passive scan and the timed run.
object Diagnose {

    // -------------------- permissions / location state ---------------------
    fun hasLocation(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * On API 28 and above this returns LocationManager.isLocationEnabled; on older versions, or if
     * the lookup throws, it assumes true.
     */
    internal fun locationOn(ctx: Context): Boolean = runCatching {
        val lm = ctx.getSystemService(LocationManager::class.java)
        if (Build.VERSION.SDK_INT >= 28) lm.isLocationEnabled else true
    }.getOrDefault(true)

    // TCP connect time in milliseconds, or null when the connection fails.
    internal fun tcp(host: String, port: Int, timeout: Int = 2500): Long? = try {
        // The nanoTime difference divided by 1_000_000 gives whole milliseconds, truncated, so
        // 12.9 ms becomes 12.
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), timeout) }
        (System.nanoTime() - start) / 1_000_000
    } catch (e: Exception) {
        // Any exception, including a timeout after `timeout` ms, is reported as null instead of
        // being thrown.
        null
    }

    // -------------------- WiFi rating --------------------------------------
    internal fun chan(f: Int): Int = when {
        // Maps a centre frequency in MHz to a channel number. On 2.4 GHz 2437 gives 6 and 2484 is
        // special-cased to 14. On 5 GHz 5180 gives 36. From 5925 up the count starts at 5950, so
        // 5955 gives 1. Any other frequency gives 0.
        f in 2412..2484 -> if (f == 2484) 14 else (f - 2407) / 5
        f in 5000..5900 -> (f - 5000) / 5
        f >= 5925 -> (f - 5950) / 5
        else -> 0
    }

    /**
     * On 2.4 GHz, channels fewer than 5 apart overlap, so 1 and 5 overlap but 1 and 6 do not. At
     * 4900 MHz and above, only an equal channel number counts. A pair from different bands never
     * overlaps.
     */
    private fun overlapsBand(bssCh: Int, candCh: Int, bssFreq: Int, candFreq: Int) = when {
        bssFreq < 4900 && candFreq < 4900 -> abs(bssCh - candCh) < 5
        bssFreq >= 4900 && candFreq >= 4900 -> bssCh == candCh
        else -> false
    }

    /**
     * Each overlapping network adds its RSSI plus 100, floored at 0. A network at -60 dBm adds 40
     * and one at -105 adds 0, so stronger neighbours weigh more.
     */
    private fun loadOf(nets: List<ScanResult>, freq: Int, ch: Int): Int =
        nets.filter { overlapsBand(chan(it.frequency), ch, it.frequency, freq) }
            .sumOf { maxOf(it.level + 100, 0) }

    fun rateNearby(ctx: Context): JSONObject {
        val app = ctx.applicationContext
        val wm = app.getSystemService(WifiManager::class.java)
        // The connection's frequency sets the band and channel that every comparison below is
        // measured against.
        val info = wm.connectionInfo
        val bssid = info.bssid
        val is5ghz = info.frequency >= 4900
        val myCh = chan(info.frequency)
        val out = JSONObject().put("bssid", bssid).put("channel_seen", myCh)
        val rawSsid = info.ssid?.trim(*charArrayOf())
        // An empty SSID or the "<unknown ssid>" placeholder is dropped, so the "ssid" key is
        // written only for a real name.
        val mySsid = rawSsid?.takeIf { it.isNotEmpty() && it != "<unknown ssid>" }
        mySsid?.let { out.put("ssid", it) }

        // If reading scan results throws, an empty list is used, giving zero counts and an empty
        // nearby array.
        val results = runCatching { wm.scanResults }.getOrNull() ?: emptyList()
        // Counts exact channel-number matches other than the connected BSSID, whatever their
        // strength or band.
        out.put("same_channel", results.count { chan(it.frequency) == myCh && it.BSSID != bssid })

        fun rate(s: ScanResult): Pair<String, String> {
            // The connected BSSID, and any AP broadcasting the same raw SSID, is tagged "self"
            // with no reason, so it ranks first instead of counting as interference.
            if (s.BSSID == bssid || (!rawSsid.isNullOrEmpty() && rawSsid == s.SSID)) return "self" to ""
            val ch = chan(s.frequency)
            return when {
                // An overlapping AP at -67 dBm or stronger is red, one from -80 to -68 is orange,
                // and everything else is green. The reason text tells same channel from adjacent
                // channel.
                overlapsBand(myCh, ch, info.frequency, s.frequency) && s.level >= -67 ->
                    "red" to if (ch == myCh) "একই চ্যানেলে, জোরালো" else "পাশের চ্যানেলে চেপে আছে, জোরালো"
                overlapsBand(myCh, ch, info.frequency, s.frequency) && s.level >= -80 ->
                    "orange" to if (ch == myCh) "একই চ্যানেলে, মাঝারি" else "পাশের চ্যানেলে, মাঝারি"
                else -> "green" to if (overlapsBand(myCh, ch, info.frequency, s.frequency)) "অনেক দুর্বল — সমস্যা নেই" else "অন্য চ্যানেলে — সমস্যা নেই"
            }
        }
        // Results sort by self, red, orange, green, then strongest first through the negated
        // level, and only the first 30 are kept.
        val rank = mapOf("self" to 0, "red" to 1, "orange" to 2, "green" to 3)
        val nearby = results.map { Triple(it, rate(it).first, rate(it).second) }
            .sortedWith(compareBy({ rank[it.second] ?: 3 }, { -it.first.level }))
            .take(30)
            .map { (s, lvl, why) ->
                JSONObject().put("ssid", s.SSID?.takeIf { it.isNotEmpty() }).put("rssi", s.level)
                    .put("channel", chan(s.frequency))
                    .put("band", if (s.frequency >= 4900) "5" else "2.4")
                    .put("level", lvl).put("why", why)
            }
        out.put("nearby", JSONArray(nearby))

        // 3-level crowding vs OTHER APs near my channel.
        val others = results.filter { it.BSSID != bssid && it.SSID != rawSsid }
        // These use the same thresholds as rate, but over others, which leaves out both the
        // connected BSSID and every AP with the same SSID.
        out.put("crowd_red", others.count { overlapsBand(myCh, chan(it.frequency), info.frequency, it.frequency) && it.level >= -67 })
        out.put("crowd_orange", others.count { overlapsBand(myCh, chan(it.frequency), info.frequency, it.frequency) && it.level in -80..-68 })

        // Least-crowded channel: 2.4 GHz = 1/6/11, 5 GHz = 36–161 plus the 5 GHz channels seen nearby.
        val cands = if (!is5ghz) listOf(1, 6, 11)
                    else listOf(36, 40, 44, 48, 149, 153, 157, 161) +
                         others.filter { it.frequency >= 4900 }.map { chan(it.frequency) }
        // minByOrNull keeps the first candidate with the lowest load, so ties go to the channel
        // listed earlier. With loads 1→40, 6→0 and 11→0 it picks 6.
        val best = cands.distinct().minByOrNull { loadOf(others, info.frequency, it) }
        // best_is_current is true when the best channel is the current one, or when its load is
        // not lower than the current channel's load, meaning a switch would not help.
        best?.let {
            out.put("best_channel", it)
                .put("best_is_current", it == myCh || loadOf(others, info.frequency, it) >= loadOf(others, info.frequency, myCh))
        }
        return out
    }

    // -------------------- continuous auto-scan -----------------------------
    // Re-runs only the passive nearby-WiFi rating and refreshes the on-device cache.
    // Only saved when it actually found WiFi, so an empty scan never overwrites a good one.
    private const val CACHE = "wifi_scan"
    fun snapshot(ctx: Context) {
        if (!hasLocation(ctx)) return
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetwork ?: return
        // Null capabilities are treated as not WiFi, so the snapshot is skipped.
        if (!(cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false)) return
        // Kick a fresh hardware scan; any failure is ignored.
        runCatching { ctx.applicationContext.getSystemService(WifiManager::class.java).startScan() }
        val j = runCatching { rateNearby(ctx) }.getOrNull() ?: return
        if ((j.optJSONArray("nearby")?.length() ?: 0) > 0) {
            // The JSON is stored under "json" in the private "wifi_scan" preferences, with the
            // current time in milliseconds added. apply writes asynchronously.
            ctx.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit()
                .putString("json", j.put("", System.currentTimeMillis()).toString()).apply()
        }
    }

    // -------------------- the timed run ------------------------------------
    data class Live(val elapsed: Int, val total: Int, val routerLoss: Int?, val netLoss: Int,
                    val netAvg: Long?, val rssi: Int?)

    suspend fun run(ctx: Context, withSpeed: Boolean, source: String,
                    seconds: Int = 60,
                    onStep: (List<Step>) -> Unit = {},
                    onLive: (Live) -> Unit = {}): Result = withContext(Dispatchers.IO) {
        val steps = mutableListOf<Step>()
        // A step with the same key is replaced in place, otherwise it is appended. Each change
        // emits a copy of the list.
        fun push(key: String, title: String, state: String, detail: String) {
            val i = steps.indexOfFirst { it.key == key }
            if (i >= 0) steps[i] = Step(key, title, state, detail) else steps += Step(key, title, state, detail)
            onStep(steps.toList())
        }

        // Nearby-WiFi rating once up front; empty when location access is missing.
        val wifi = (if (hasLocation(ctx)) runCatching { rateNearby(ctx) }.getOrNull() else null) ?: JSONObject()
        // Defaults to 0 when the rating was skipped or failed and wifi is empty.
        val sameChannel = wifi.optInt("same_channel", 0)
        push("wifi", "WiFi selected", "pass", "")
        push("router", "State Of The Router", "info", "🔵 রাউটারের ভেতরের অবস্থা সরাসরি মাপা যায় না — মানুষের মুখে শোনা বিবরণ সনাক্ত করতে বিশ্লেষণ ব্যবহার করা হবে।")

        val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
        val seenRssis = mutableListOf<Int>() // connection-snapshot RSSIs across the run

        // The Long multiply avoids Int overflow; 60 seconds becomes 60_000_000_000 ns.
        val deadline = System.nanoTime() + seconds * 1_000_000_000L
        var tick = 0
        while (System.nanoTime() < deadline) {
            val tStart = System.nanoTime()
            val rssi = runCatching { wm.connectionInfo.rssi }.getOrNull()
            if (rssi != null) seenRssis += rssi

            // elapsed is 1-based. Router loss and network average are null and net loss is 0 in
            // every update.
            onLive(Live(elapsed = tick + 1, total = seconds, routerLoss = null, netLoss = 0, netAvg = null, rssi = rssi))

            tick++
            val slack = System.nanoTime() - tStart
            // Sleeps for the rest of the second: 200 ms of work gives an 800 ms delay. Work of a
            // second or more gives no delay.
            if (slack < 1_000_000_000L) delay((1_000_000_000L - slack) / 1_000_000)
        }

        // Takes the middle element of the sorted readings, the upper middle for even counts.
        // [-70,-60,-55,-50] gives index 2, which is -55. The result is null when no reading
        // succeeded.
        val sig = seenRssis.takeIf { it.isNotEmpty() }?.let { it.sorted()[it.size / 2] }
        val wHeadline = "ওয়াইফাই ${if (wifi.optInt("crowd_red", 0) > 0) "🔴 জোরালো" else "🟢 ঠিক আছে"}"
        val wLine = "চ্যানেল-দখল ${sameChannel} SSID${sig?.let { ", সিগন্যাল ${it}dBm" } ?: ""}"
        val summary = "$wHeadline • $wLine"

        // elapsed_seconds is the number of ticks completed, which falls below seconds when ticks
        // ran longer than a second.
        val probes = JSONObject().put("elapsed_seconds", tick)
            .put("total_planned", seconds)
            .put("rssi_median", sig ?: JSONObject.NULL)
        val report = JSONObject().put("wifi", wifi).put("probes", probes)
            .put("source", source).put("with_speed", withSpeed)
        val result = Result(steps, report, summary, "এক মিনিটের হাল অবস্থা")
        // The report goes to the backend for the office; the id it returns rides on a ticket.
        result.reportId = runCatching { Api.post("reports", mapOf("source" to source, "report" to report.toString())).optInt("id") }.getOrDefault(0)
        // reportId stays 0 when the post throws or the response has no id, since both getOrDefault
        // and optInt fall back to 0.
        result
    }

    /**
     * reportId is a var because it is filled in after the report is posted.
     */
    data class Result(val steps: List<Step>, val report: JSONObject, val summary: String,
                      val headline: String, var reportId: Int = 0)

    /**
     * key identifies a step for replacement in push. This code uses the states "pass" and "info".
     */
    data class Step(val key: String, val title: String, val state: String, val detail: String)
}
