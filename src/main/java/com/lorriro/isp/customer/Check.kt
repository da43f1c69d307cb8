/*
 * Runs a network check from the phone and shows its progress and results on one screen. Before a
 * run it collects the duration and speed-test options, and asks for location permissions if they
 * are missing. It then calls Diagnose.run in a coroutine, whose onStep and onLive callbacks write
 * into Compose state so the checklist and live readout redraw as data arrives. When the run ends,
 * the Result's report JSON is drawn section by section, and a non-green summary offers a ticket
 * whose category comes from the first bad or warning step. Kv and StepRow are the row helpers
 * these sections share.
 */
package com.lorriro.isp.customer

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun CheckScreen(act: MainActivity) {
    val ctx = LocalContext.current
    // Remembered scope: the check coroutine is cancelled if this screen leaves composition.
    val scope = rememberCoroutineScope()
    // running, together with steps, decides which of the three areas is visible: the options card,
    // the live checklist, or the results.
    var running by remember { mutableStateOf(false) }
    // Replaced as a whole list on each onStep callback rather than appended to, so each callback
    // must deliver every step so far.
    var steps by remember { mutableStateOf<List<Diagnose.Step>>(emptyList()) }
    var result by remember { mutableStateOf<Diagnose.Result?>(null) }
    // Seeded once from Diagnose.hasLocation. It only moves to true, in the permission callback.
    var hasLoc by remember { mutableStateOf(Diagnose.hasLocation(ctx)) }
    var statusMsg by remember { mutableStateOf<String?>(null) }
    var speed by remember { mutableStateOf(true) }
    // default 1 min; user can switch to 2 min.
    var durationSec by remember { mutableStateOf(60) }
    // Latest progress snapshot from the stability ping loop. It is null until the first onLive
    // call and again after each reset in run().
    var live by remember { mutableStateOf<Diagnose.Live?>(null) }

    // Used by the first start, the permission callback and the re-check button. It clears every
    // per-run value first, so an earlier result or live readout never shows beside a new
    // checklist.
    fun run() {
        running = true; result = null; steps = emptyList(); statusMsg = null; live = null
        scope.launch {
            val r = Diagnose.run(
                ctx,
                withSpeed = speed,
                source = "app",
                seconds = durationSec,
                onStep = { steps = it },
                onLive = { live = it }
            )
            // Steps are taken from the final Result so the checklist matches the report even if
            // the last onStep list differed. running is cleared last, which switches the spinner
            // area off and the results on in one recomposition.
            steps = r.steps; result = r; running = false
        }
    }

    // The callback ignores the grant map. Whatever the user picked, the check starts as soon as
    // the dialog closes, and later presses skip the prompt because hasLoc is now true.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        hasLoc = true
        run()
    }

    Column(Modifier.fillMaxSize()) {
        TopBar("সমস্যা চেক", onBack = { act.back() })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {

            // Shown only before the first run. Once a run has produced steps it stays hidden, so
            // "check again" reuses the duration and speed choice already made.
            if (steps.isEmpty() && !running) {
                Card {
                    Text("আপনার লাইনের প্রতিটা ধাপ দেখা হবে: বিল, লাইন, WiFi, রাউটার, ইন্টারনেট, প্যাকেট ড্রপ, ফোনের RAM ও অবস্থা আর স্পিড।", color = C.muted, fontSize = 14.sp, lineHeight = 22.sp)

                    Text("কতক্ষণ ধরে দেখবে", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each pair holds the seconds passed to Diagnose.run and the chip label.
                        // Tapping a chip stores its seconds, and the highlight follows durationSec
                        // on recomposition.
                        listOf(60 to "১ মিনিট", 120 to "২ মিনিট").forEach { (sec, label) ->
                            val sel = durationSec == sec
                            Text(label,
                                Modifier
                                    .background(if (sel) Color(0xFFF5F3FF) else Color.White, RoundedCornerShape(999.dp))
                                    .border(1.5.dp, if (sel) C.brand else Color(0xFFCBD5E1), RoundedCornerShape(999.dp))
                                    .clickable { durationSec = sec }
                                    .padding(horizontal = 16.dp, vertical = 9.dp),
                                color = if (sel) C.brand else C.ink,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold)
                        }
                    }
                    Text("সময় যত বেশি, মাঝে মাঝে নেট কেটে যাওয়া / প্যাকেট ড্রপ তত ভালো ধরা পড়ে। এই সময় ফোন এই পাতায় রাখুন।",
                        color = C.muted, fontSize = 12.5.sp, lineHeight = 19.sp)

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Stored as speed and passed as withSpeed on the next run.
                        Checkbox(checked = speed, onCheckedChange = { speed = it })
                        Text("ছোট স্পিড টেস্টসহ (প্রায় ৫ MB ডাটা)", fontSize = 13.5.sp)
                    }
                }
                // Explains the coming permission prompt. It disappears once hasLoc turns true.
                if (!hasLoc) {
                    Card(container = Color(0xFFEFF6FF), border = Color(0xFFBFDBFE)) {
                        Text("WiFi-এর নাম আর আশেপাশের WiFi দেখতে লোকেশনের অনুমতি লাগবে। চেক শুরু করলে অনুমতি চাওয়া হবে।", fontSize = 13.sp)
                    }
                }
                PrimaryButton("চেক শুরু করুন", onClick = {
                    if (!hasLoc) {
                        perm.launch(buildList {
                            add(Manifest.permission.ACCESS_FINE_LOCATION)
                            add(Manifest.permission.ACCESS_COARSE_LOCATION)
                            // NEARBY_WIFI_DEVICES exists only from API 33 (Android 13), so older
                            // devices are asked for location alone.
                            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.NEARBY_WIFI_DEVICES)
                        }.toTypedArray())
                    } else run()
                })
            }

            // live checklist — only while a check runs, or to show a finished one
            if (steps.isNotEmpty() || running) Card {
                // While running this is the partial list from onStep. Afterwards it is the final
                // list, so the card doubles as the finished checklist.
                steps.forEach { StepRow(it) }
                if (running) {
                    val lv = live
                    // The bar shows only while the ping loop is mid-way. Before the first live
                    // update, and once elapsed reaches total, the generic spinner shows instead.
                    if (lv != null && lv.elapsed < lv.total) {
                        // live readout during the long ping loop
                        Text("সংযোগের স্থিরতা দেখা হচ্ছে · ${lv.elapsed.bn()}/${lv.total.bn()} সেকেন্ড", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // Progress is elapsed over total, both as floats. For example, 30 of 60
                        // seconds gives 0.5, a half-filled bar.
                        LinearProgressIndicator({ lv.elapsed.toFloat() / lv.total.toFloat() }, Modifier.fillMaxWidth(), color = C.brand)
                        // listOfNotNull drops router loss, average and RSSI when they are null.
                        // The internet loss figure is always present, so the line is never empty.
                        val parts = listOfNotNull(
                            lv.routerLoss?.let { "রাউটার ড্রপ ${it.bn()}%" },
                            "ইন্টারনেট ড্রপ ${lv.netLoss.bn()}%",
                            lv.netAvg?.let { "গড় ${it.bn()} ms" },
                            lv.rssi?.let { "WiFi ${it.bn()} dBm" }
                        )
                        Text(parts.joinToString(" · "), color = C.muted, fontSize = 13.sp)
                    } else {
                        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = C.brand)
                            Text("  দেখা হচ্ছে…", color = C.muted, fontSize = 14.sp)
                        }
                    }
                }
            }

            // ---- results ----
            result?.let { res ->
                val r = res.report

                // 1) WiFi + nearby networks
                val wifi = r.optJSONObject("wifi")
                // The WiFi section and the nearby list both need a connected WiFi. The optBoolean
                // default of false hides them when the key is missing.
                if (wifi != null && wifi.optBoolean("connected")) {
                    Card {
                        Text("WiFi বিশ্লেষণ", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        // An empty SSID is replaced with a placeholder. optString returns an empty
                        // string for a missing key too.
                        Kv("নাম", wifi.optString("ssid").ifEmpty { "— (লোকেশনের অনুমতি নেই)" })
                        Kv("সিগন্যাল", "${wifi.optInt("rssi").bn()} dBm")
                        Kv("ব্যান্ড · চ্যানেল", "${wifi.optString("band").bn()} GHz · ${wifi.optInt("channel").bn()}")
                        Kv("লিংক স্পিড", "${wifi.optInt("link_mbps").bn()} Mbps")
                        // Drawn only when the report includes the key. The same holds for
                        // best_channel below.
                        if (wifi.has("same_channel")) Kv("একই চ্যানেলে", "${wifi.optInt("same_channel").bn()}টা নেটওয়ার্ক")
                        val nn = wifi.optString("nearby_note")
                        if (nn.isNotEmpty()) Text(nn, color = C.warnInk, fontSize = 12.5.sp)
                        // When best_is_current is true, the channel number is not shown.
                        if (wifi.has("best_channel")) Kv("ভালো চ্যানেল", if (wifi.optBoolean("best_is_current")) "এখনকারটাই ভালো" else "চ্যানেল ${wifi.optInt("best_channel").bn()}")
                    }
                    val nearby = wifi.optJSONArray("nearby")
                    if (nearby != null && nearby.length() > 0) {
                        Card {
                            Text("আশেপাশের WiFi (${nearby.length().bn()})", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                            Text("লাল = আপনার WiFi-কে বেশি সমস্যা করছে · কমলা = কিছুটা · সবুজ = সমস্যা নেই", color = C.muted, fontSize = 12.sp)
                            for (i in 0 until nearby.length()) {
                                val n = nearby.getJSONObject(i)
                                val lvl = n.optString("level")
                                // Maps the report's level string to a dot and text colour. Any
                                // unlisted level falls back to the ok colour.
                                val c = when (lvl) {
                                    "red" -> C.bad
                                    "orange" -> Color(0xFFEA580C)
                                    "self" -> C.brand
                                    else -> C.ok
                                }
                                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Box(Modifier.size(12.dp).background(c, CircleShape))
                                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                                        Text(n.optString("ssid").ifEmpty { "(লুকানো নাম)" }, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                                        Text(n.optString("why"), color = c, fontSize = 11.5.sp)
                                    }
                                    Text("চ্যা ${n.optInt("channel").bn()} · ${n.optInt("rssi").bn()} dBm", color = C.muted, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }

                // 2) long ping test
                r.optJSONObject("stability")?.let { st ->
                    Card {
                        // The card appears whenever a stability object exists, even if it has no
                        // targets array.
                        Text("Ping টেস্ট — ${st.optInt("seconds").bn()} সেকেন্ড", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        st.optJSONArray("targets")?.let { arr ->
                            for (i in 0 until arr.length()) {
                                val t = arr.getJSONObject(i)
                                val loss = t.optInt("loss")
                                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(t.optString("name"), Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                        // A target with sent equal to 0 shows as untested in muted
                                        // colour. Otherwise loss of 5 or more is bad, 1 to 4 is
                                        // amber, and 0 is ok; for example, loss 3 is amber.
                                        Text(if (t.optInt("sent") == 0) "পরীক্ষা হয়নি" else "ড্রপ ${loss.bn()}%",
                                            color = if (t.optInt("sent") == 0) C.muted else when { loss >= 5 -> C.bad; loss >= 1 -> Color(0xFFB45309); else -> C.ok },
                                            fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold)
                                    }
                                    // The if-expression is the right operand of +, so " · TCP" is
                                    // appended to the host only when the method is tcp.
                                    Text(t.optString("host") + if (t.optString("method") == "tcp") " · TCP" else "", color = C.muted, fontSize = 12.sp)
                                    // Counts and timings only make sense once at least one probe
                                    // was sent.
                                    if (t.optInt("sent") > 0) {
                                        // isNull is true for both a missing key and a JSON null,
                                        // so absent jitter or avg simply drops that fragment.
                                        val j = if (t.isNull("jitter")) "" else " · জিটার ${t.optDouble("jitter").bn()}"
                                        val a = if (t.isNull("avg")) "" else " · গড় ${t.optDouble("avg").bn()} ms (${t.optDouble("min").bn()}–${t.optDouble("max").bn()})"
                                        Text("গেছে ${t.optInt("sent").bn()} · ফিরেছে ${t.optInt("received").bn()} · হারিয়েছে ${t.optInt("lost").bn()}$a$j", color = C.ink, fontSize = 12.5.sp)
                                    }
                                    Text(t.optString("role"), color = C.muted, fontSize = 11.5.sp)
                                }
                            }
                        }
                        // Assumes rssi_max exists whenever rssi_min does. A missing rssi_max would
                        // print as 0 through optInt's default.
                        if (!st.isNull("rssi_min")) Kv("WiFi সিগন্যাল", "${st.optInt("rssi_min").bn()} থেকে ${st.optInt("rssi_max").bn()} dBm")
                        // Zero drops adds no row, so the card lists WiFi disconnects only when
                        // they happened.
                        if (st.optInt("wifi_drops") > 0) Kv("WiFi কেটেছে", "${st.optInt("wifi_drops").bn()} বার")
                    }
                }

                // 3) devices on the router
                r.optJSONObject("devices")?.let { dv ->
                    Card {
                        // The header uses the report's count field, not the number of list entries
                        // drawn below.
                        Text("রাউটারে যুক্ত ডিভাইস (${dv.optInt("count").bn()})", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        val list = dv.optJSONArray("list")
                        if (list != null && list.length() > 0) {
                            for (i in 0 until list.length()) {
                                val d = list.getJSONObject(i)
                                val loss = d.optInt("loss")
                                Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(d.optString("name"), Modifier.weight(1f), fontSize = 13.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                                        // Guesses containing "LAN" use the ok colour; every other
                                        // guess uses the brand colour.
                                        Text(d.optString("guess"), color = if (d.optString("guess").contains("LAN")) C.ok else C.brand, fontSize = 12.sp)
                                    }
                                    val named = d.optBoolean("named")
                                    // The IP prefix appears only when named is true.
                                    val ipPart = if (named) "${d.optString("ip")} · " else ""
                                    // A null avg means the device never answered, so loss and
                                    // jitter are skipped. The line still turns bad-coloured when
                                    // loss is 5 or more.
                                    val stats = if (d.isNull("avg")) "সাড়া দেয়নি" else {
                                        val j = if (d.isNull("jitter")) "" else " · জিটার ${d.optDouble("jitter").bn()}"
                                        "গড় ${d.optDouble("avg").bn()} ms · ড্রপ ${loss.bn()}%$j"
                                    }
                                    Text("$ipPart$stats", color = if (loss >= 5) C.bad else C.muted, fontSize = 12.sp)
                                }
                            }
                        } else Text("আপনার ফোন ছাড়া আর কোনো ডিভাইস সাড়া দেয়নি।", color = C.muted, fontSize = 13.sp)
                        // Always drawn. An absent note shows as an empty line.
                        Text(dv.optString("note"), color = C.muted, fontSize = 11.5.sp)
                    }
                }

                // 4) device health
                r.optJSONObject("device")?.let { dev ->
                    Card {
                        Text("আপনার ফোন", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        // optLong yields 0 for missing keys, so a report without RAM figures shows
                        // 0 / 0.
                        Kv("RAM খালি", "${dev.optLong("ram_free_mb").bn()} / ${dev.optLong("ram_total_mb").bn()} MB")
                        // The load average is appended only when load1 is present and non-null.
                        Kv("CPU", "${dev.optInt("cpu_cores").bn()} কোর" + (if (dev.isNull("load1")) "" else " · লোড ${dev.optDouble("load1").bn()}"))
                        // The power-saver suffix rides on the battery row, so it is never shown
                        // without a battery level.
                        if (!dev.isNull("battery")) {
                            val ps = if (dev.optBoolean("power_save")) " · সেভার চালু" else ""
                            Kv("ব্যাটারি", "${dev.optInt("battery").bn()}%$ps")
                        }
                        if (!dev.isNull("battery_temp")) {
                            Kv("তাপমাত্রা", "${dev.optDouble("battery_temp").bn()}°C")
                        }
                    }
                }

                // 5) pings
                r.optJSONArray("pings")?.let { pings ->
                    if (pings.length() > 0) Card {
                        Text("সংযোগের সময়", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        for (i in 0 until pings.length()) {
                            val p = pings.getJSONObject(i)
                            // A failed ping shows a not-reached label instead of milliseconds, and
                            // its ms value is ignored.
                            val ms = if (p.optBoolean("ok")) "${p.optLong("ms").bn()} ms" else "পৌঁছায়নি"
                            Kv(p.optString("name"), ms)
                        }
                    }
                }

                // summary
                if (res.summary != "green") {
                    // Any summary other than "green", including unexpected values, shows this
                    // reboot hint and the ticket button.
                    Card(container = Color(0xFFFFFBEB), border = Color(0xFFFDE68A)) {
                        Text("রাউটার একবার বন্ধ করে চালু করুন, তারপর আবার চেক করুন।", fontSize = 13.sp)
                    }
                }
                // Starts a fresh run with the current duration and speed settings. run() clears
                // result, so this section vanishes until the new run finishes.
                SecondaryButton("আবার চেক করুন", onClick = { run() })
                statusMsg?.let { Text(it, color = C.muted, fontSize = 13.5.sp) }

                if (res.summary != "green") {
                    // Bad steps win over warnings. For example, with a warning on "speed" and a
                    // bad "line", the ticket kind is "wire". With no bad or warning step, or an
                    // unmapped key, the kind is "no_net". The report id and headline go to the
                    // new-ticket screen.
                    PrimaryButton("ঠিক হয়নি — টিকিট খুলুন", onClick = {
                        // pick the ticket category from the first bad step, else the first warning
                        val firstBad = res.steps.firstOrNull { it.state == "bad" } ?: res.steps.firstOrNull { it.state == "warn" }
                        val ticketKind = when (firstBad?.key) {
                            "bill" -> "bill"
                            "line" -> "wire"
                            "wifi" -> "router"
                            "router" -> "router"
                            "speed" -> "slow"
                            "crowd" -> "router"
                            "laser" -> "wire"
                            else -> "no_net"
                        }
                        act.go(Screen.NewTicket(res.reportId, res.headline, ticketKind))
                    })
                    // Shown under the ticket button only, so it appears just when a ticket can be
                    // opened.
                    Text("এই রিপোর্টটা টিকিটের সাথে অফিসে যাবে।", Modifier.fillMaxWidth(), color = C.muted, fontSize = 12.5.sp)
                }

                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * The label takes all remaining width through weight(1f), pushing the bold value to the right edge
 * at its natural width.
 */
@Composable private fun Kv(k: String, v: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(k, Modifier.weight(1f), color = C.muted, fontSize = 14.sp); Text(v, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Maps a step state to a background and foreground colour pair plus a glyph. Any state other than
 * ok, bad or warn, such as "skip", gets neutral grey and a dash.
 */
@Composable private fun StepRow(s: Diagnose.Step) {
    val (bg, fg) = when (s.state) {
        "ok" -> C.okSoft to C.ok
        "bad" -> C.badSoft to C.bad
        "warn" -> C.warnSoft to Color(0xFFB45309)
        else -> Color(0xFFF1F5F9) to C.muted
    }
    Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(32.dp).background(bg, CircleShape), contentAlignment = Alignment.Center) {
            Text(when (s.state) { "ok" -> "✓"; "bad" -> "✕"; "warn" -> "!"; else -> "–" }, color = fg, fontWeight = FontWeight.ExtraBold)
        }
        Column(Modifier.padding(start = 12.dp)) {
            // Only "skip" mutes the title. Other unknown states keep normal ink even though their
            // badge is grey.
            Text(s.title, color = if (s.state == "skip") C.muted else C.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
            // An empty detail adds no second line, keeping the row one line tall.
            if (s.detail.isNotEmpty()) Text(s.detail, color = C.muted, fontSize = 12.5.sp)
        }
    }
}
