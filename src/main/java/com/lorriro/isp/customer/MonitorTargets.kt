/*
 * Starts every target's probe concurrently, then each second for the given duration checks Wi-Fi
 * and reports a Live snapshot via onLive, finally awaiting all probes. Snapshots read the counters
 * the probes fill on each Tgt, while the refs keep drop counts and signal readings across calls.
 */
package com.lorriro.isp.customer

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay

/** সব লক্ষ্যে probe চালিয়ে প্রতি সেকেন্ডে রাউটার লস/প্যাকেট লস/গড় ping/wifi সিগন্যালের স্ন্যাপশট UI-তে পাঠাই,
 *  wifi থেকে ছিটকে পড়া গুনি, শেষে সব probe শেষ হওয়ার অপেক্ষা করি। */
suspend fun monitorTargets(scope: CoroutineScope, tg: List<Tgt>, seconds: Int, isWifi: Boolean,
    cm: ConnectivityManager, wasOnWifiRef: Ref.BooleanRef, wifiDropsRef: Ref.IntRef, wm: WifiManager,
    onLive: (Diagnose.Live) -> Unit, rssiSamples: MutableList<Int>, seqRe: Regex, sumRe: Regex) {
    val monJobs = tg.map { t -> scope.async { probeTarget(t, seconds, seqRe, sumRe) } }
    for (i in 1..seconds) {
        delay(1000)
        if (isWifi) {
            @Suppress("DEPRECATION")
            val onWifi = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            // A drop counts only on a Wi-Fi to non-Wi-Fi transition, so staying off Wi-Fi adds
            // nothing.
            if (wasOnWifiRef.element && !onWifi) wifiDropsRef.element++
            wasOnWifiRef.element = onWifi
            if (onWifi) { val rs = wm.connectionInfo.rssi; if (rs > -127 && rs < 0) rssiSamples.add(rs) }
        }
        val r = tg.find { it.name == "রাউটার" }
        // Percentages use integer division with sent floored at 1: 3 lost of 10 sent gives 30, and
        // nothing sent gives 0.
        onLive(Diagnose.Live(i, seconds,
            r?.let { it.lost * 100 / maxOf(1, it.sent) },
            (tg.filter { it.name != "রাউটার" && !it.dev }.sumOf { it.lost } * 100) / maxOf(1, tg.filter { it.name != "রাউটার" && !it.dev }.sumOf { it.sent }),
            tg.filter { it.name != "রাউটার" && !it.dev }.flatMap { it.times.toList() }.average().let { if (it.isNaN()) null else it.toLong() },
            rssiSamples.lastOrNull()))
    }
    monJobs.awaitAll()
}
