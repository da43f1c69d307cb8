/*
 * Network helpers for the tools: one ICMP ping through the system's ping command, the active
 * network's IPv4 gateway, the WiFi link as it is now, and the long ping of a Tgt (runPing, parsing
 * ping's own lines with the patterns the caller passes) with a TCP fallback where ping can't run.
 */
package com.lorriro.isp.customer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.Inet4Address
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val TIME = Regex("time[=<]([0-9.]+) ?ms")

/** Round-trip time in ms of one echo with a one-second wait, or null when nothing came back. */
suspend fun pingOnce(ip: String): Double? = withContext(Dispatchers.IO) {
    runCatching {
        val p = ProcessBuilder("ping", "-c", "1", "-W", "1", ip).redirectErrorStream(true).start()
        try {
            val out = p.inputStream.bufferedReader().readText()
            if (p.waitFor() == 0) TIME.find(out)?.groupValues?.get(1)?.toDouble() else null
        } finally { p.destroy() }
    }.getOrNull()
}

/** Dotted IPv4 gateway of the active network's default route. */
fun gatewayOf(ctx: Context): String? {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)
    val net = cm.activeNetwork ?: return null
    return cm.getLinkProperties(net)?.routes?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress
}

data class WifiNow(val connected: Boolean, val ssid: String?, val rssi: Int, val band: String, val linkMbps: Int)

/** connected is true only while the active network is WiFi; the SSID needs location access. */
fun wifiNow(ctx: Context): WifiNow {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)
    val onWifi = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    @Suppress("DEPRECATION")
    val info = ctx.applicationContext.getSystemService(WifiManager::class.java).connectionInfo
    val ssid = info.ssid?.trim('"')?.takeIf { it.isNotEmpty() && it != "<unknown ssid>" }
    return WifiNow(onWifi, ssid, info.rssi, if (info.frequency >= 4900) "5" else "2.4", info.linkSpeed)
}

/**
 * Pings t.host once a second for the given seconds. seqRe's groups are the sequence number and
 * the time of one reply; sumRe's first group is the count that ping reports as transmitted.
 */
internal suspend fun runPing(seconds: Int, seqRe: Regex, sumRe: Regex, t: Tgt) = withContext(Dispatchers.IO) {
    val p = ProcessBuilder("ping", "-i", "1", "-w", "$seconds", t.host).redirectErrorStream(true).start()
    p.inputStream.bufferedReader().forEachLine { line ->
        seqRe.find(line)?.let { m -> t.sent = maxOf(t.sent, m.groupValues[1].toInt()); t.times += m.groupValues[2].toDouble() }
        sumRe.find(line)?.let { m -> t.sent = m.groupValues[1].toInt() }
    }
    p.waitFor()
}

/** ICMP when ping runs; otherwise one TCP connect to port 443 a second. */
internal suspend fun probeTarget(t: Tgt, seconds: Int, seqRe: Regex, sumRe: Regex) {
    if (runCatching { runPing(seconds, seqRe, sumRe, t) }.isSuccess && t.sent > 0) return
    t.method = "tcp"; t.sent = 0; t.times.clear()
    repeat(seconds) {
        val start = System.currentTimeMillis()
        t.sent++
        withContext(Dispatchers.IO) { Diagnose.tcp(t.host, 443, 900) }?.let { t.times += it.toDouble() }
        delay((1000 - (System.currentTimeMillis() - start)).coerceAtLeast(0))
    }
}
