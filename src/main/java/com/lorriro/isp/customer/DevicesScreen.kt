/*
 * Lists the devices on the home router's network. It takes the gateway of the active network,
 * pings every address of the gateway's /24 at once (pingAll), sorts the ones that answered by
 * their last number, times the router itself (the average of sampleRoundTrips) and then measures
 * each device (sampleAll: name by reverse DNS, average, jitter, loss, and whether it answers as
 * fast as the router, which marks a wired or nearby device). A progress line shows while it scans
 * and a button scans again.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Collections
import kotlinx.coroutines.coroutineScope

@Composable
fun DevicesScreen(act: MainActivity) {
    val ctx = LocalContext.current
    // Each tap of the scan-again button bumps round, which relaunches the LaunchedEffect below; it
    // starts at 0, so the first composition scans once.
    var round by remember { mutableIntStateOf(0) }
    var gw by remember { mutableStateOf<String?>(null) }
    var progress by remember { mutableStateOf<String?>(null) }
    var devs by remember { mutableStateOf<List<Dev>>(emptyList()) }
    // Kept as a State holder rather than a delegated var because sampleAll takes the holder
    // itself.
    val routerMs = remember { mutableStateOf<Double?>(null) }

    LaunchedEffect(round) {
        // The old list and router time are cleared first so that a rescan never shows stale
        // results under the new progress line.
        devs = emptyList(); routerMs.value = null
        val g = gatewayOf(ctx)
        gw = g
        // With no gateway, progress goes back to null, so the UI falls through to the card saying
        // the phone is not on the router's network.
        if (g == null) { progress = null; return@LaunchedEffect }
        progress = "রাউটারের নেটওয়ার্কে ডিভাইস খোঁজা হচ্ছে…"
        val prefix = g.substringBeforeLast('.')
        val alive = Collections.synchronizedList(mutableListOf<String>())
        // coroutineScope returns only when every ping started inside it has finished, so alive is
        // complete on the next line; the list is synchronized because those pings add to it
        // concurrently.
        coroutineScope { pingAll((1..254).map { "$prefix.$it" }, alive) }
        // The copy is taken under the list's own lock, as iterating a synchronized list requires.
        val sorted = synchronized(alive) { alive.sortedWith(LastOctetComparator()) }
        progress = "${sorted.size.bn()}টি ডিভাইস পাওয়া গেছে — প্রতিটার সাড়া মাপা হচ্ছে…"
        // An empty sample list becomes null, shown as "সাড়া নেই", instead of average() of an
        // empty list, which is NaN.
        routerMs.value = sampleRoundTrips(g).takeIf { it.isNotEmpty() }?.average()
        // routerMs is already set here, so sampleAll can read the router's time through the holder
        // it is given.
        devs = coroutineScope { sampleAll(sorted, routerMs) }
        // Clearing progress re-enables the button and switches the view to the results.
        progress = null
    }

    Column(Modifier.fillMaxSize()) {
        TopBar("রাউটারে যুক্ত ডিভাইস", onBack = { act.back() })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // State is copied into locals so the when branches can smart-cast them.
            val g = gw
            val p = progress
            // Progress is checked first, so a running scan is shown even when a gateway is known;
            // the no-gateway card only shows once no scan is running.
            when {
                p != null -> Card { Text(p, fontSize = 14.sp, fontWeight = FontWeight.Bold); Loading() }
                g == null -> Card {
                    Text("ফোন এখন রাউটারের কোনো নেটওয়ার্কে নেই", color = C.warnInk, fontWeight = FontWeight.Bold)
                    Text("বাসার WiFi-তে যুক্ত হয়ে আবার খুঁজুন।", color = C.muted, fontSize = 13.5.sp)
                }
                else -> {
                    Card {
                        Text("${devs.size.bn()}টি ডিভাইস সাড়া দিয়েছে", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        Text("রাউটার ($g): " + (routerMs.value?.let { "${bn(it)} ms" } ?: "সাড়া নেই"), color = C.muted, fontSize = 13.sp)
                        Text("যেগুলো রাউটারের মতোই দ্রুত সাড়া দেয় সেগুলো সম্ভবত তারে বা রাউটারের খুব কাছে।", color = C.muted, fontSize = 12.sp)
                    }
                    // The router's row is found by matching the device's ip string against the
                    // gateway.
                    if (devs.isNotEmpty()) Card { devs.forEach { DevRow(it, it.ip == g) } }
                }
            }
            // Enabled only while no scan runs, so round can never be bumped in the middle of a
            // scan.
            SecondaryButton("আবার খুঁজুন", enabled = p == null) { round++ }
        }
    }
}

@Composable private fun DevRow(d: Dev, router: Boolean) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(d.name ?: d.ip, Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // The router check comes first; a null wired means the speed was not judged, and then
            // no tag is shown.
            val tag = when {
                router -> "রাউটার"
                d.wired == true -> "তারে / কাছে"
                d.wired == false -> "WiFi / দূরে"
                else -> ""
            }
            Text(tag, color = if (d.wired == true || router) C.ok else C.brand, fontSize = 12.sp)
        }
        // The ip is repeated only when a name was resolved; otherwise the title line already shows
        // it.
        val ip = if (d.name != null) "${d.ip} · " else ""
        // A null avg means the device gave no reply to the timing; a null jitter is simply left
        // out of the line.
        val stats = if (d.avg == null) "সাড়া দেয়নি" else
            "গড় ${bn(d.avg)} ms" + (d.jitter?.let { " · জিটার ${bn(it)}" } ?: "") + " · ড্রপ ${d.loss.bn()}%"
        // loss is a percentage, so 5 or more (say 1 lost of 20, 5%) turns the line red.
        Text(ip + stats, color = if (d.loss >= 5) C.bad else C.muted, fontSize = 12.sp)
    }
}
