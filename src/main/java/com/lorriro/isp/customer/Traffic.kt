/*
 * Renders three dashboard cards from JSON fetched through Api.get: a usage summary with a chart
 * and a table of periods, a live throughput meter that polls while switched on, and up to five
 * recent tickets. Each card keeps its own remembered state and fetches inside a LaunchedEffect, so
 * a pending or failed request only changes which text that card shows. roundSize and mbps turn raw
 * sizes and bits per second into short strings, which pass through bn before display. The live
 * card's polling loop is keyed on its on flag, so toggling it starts or cancels a session.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.Locale

// ---------- Internet usage ----------
/**
 * Internet usage from `usage`: a download-vs-upload chart of the `days`
 * entries, then today / this week / this month / last 30 days with
 * download + upload columns.
 */
@Composable
fun UsageCard() {
    // u stays null until the fetch succeeds; while it is null, err chooses between the error text
    // and the loading text at the bottom of the card.
    var u by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Any failure only sets err.
        // The effect key Unit never changes, so the card never retries.
        runCatching { Api.get("usage") }.onSuccess { u = it }.onFailure { err = true }
    }
    Card {
        Text("ইন্টারনেট ব্যবহার", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
        // The chart and its divider appear only when the response has a days array. Each entry
        // becomes (day, down, up), and optLong reads a missing number as 0.
        u?.let { usage ->
            usage.optJSONArray("days")?.let { da ->
                UsageChart(
                    (0 until da.length()).map { val o = da.getJSONObject(it); Triple(o.optString("day"), o.optLong("down"), o.optLong("up")) }
                )
                HorizontalDivider(color = C.line)
            }
            // The blank header cell uses the same 1.2f weight as the label column below, so the
            // download and upload headers line up with their values.
            Row(Modifier.fillMaxWidth()) {
                // column headers
                Text("", Modifier.weight(1.2f))
                Text("ডাউনলোড", Modifier.weight(1f), color = DOWN, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                Text("আপলোড", Modifier.weight(1f), color = UP, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            }
            listOf("today" to "আজ", "week" to "এই সপ্তাহ", "month" to "এই মাস", "last30" to "গত ৩০ দিন").forEach { (k, label) ->
                val v = usage.optJSONObject(k) ?: JSONObject()
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(label, Modifier.weight(1.2f), color = C.muted, fontSize = 14.sp)
                    // The dash fails roundSize's pattern and comes back unchanged before bn
                    // formats it.
                    Text(bn(roundSize(v.optString("down", "—"))), Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(bn(roundSize(v.optString("up", "—"))), Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        } ?: if (err) Text("এখন দেখানো যাচ্ছে না।", color = C.muted, fontSize = 13.sp)
        else Text("লোড হচ্ছে…", color = C.muted, fontSize = 13.sp)
    }
}

// Colors of the download and upload series.
internal val DOWN = Color(0xFF5B21B6)
internal val UP = Color(0xFF0EA5E9)

/**
 * Converts bits per second to megabits with a decimal divisor of 1,000,000. Results of 10 or more
 * drop the decimals and smaller ones keep one, so 2,345,000 gives "2.3" and 15,600,000 gives "16".
 */
private fun mbps(bps: Long): String {
    val m = bps.toDouble() / 1_000_000
    val s = if (m >= 10) "%.0f".format(Locale.US, m) else "%.1f".format(Locale.US, m)
    return bn(s)
}

/**
 * Live throughput meter — polls `traffic/live` every 2 s while enabled,
 * then stops itself after 2 minutes.
 */
@Composable
fun LiveTrafficCard() {
    var on by remember { mutableStateOf(false) }
    var down by remember { mutableStateOf(0L) }
    var up by remember { mutableStateOf(0L) }
    var note by remember { mutableStateOf<String?>(null) }
    val hist = remember { mutableStateListOf<Pair<Long, Long>>() } // (down, up) bps, newest last

    // Keyed on on: setting on to false cancels this coroutine even during its delay, and setting
    // it to true starts a fresh session that clears the history and the note.
    LaunchedEffect(on) {
        if (!on) return@LaunchedEffect
        hist.clear(); note = null
        val endAt = System.currentTimeMillis() + 120_000L // 2-minute session cap
        while (on && System.currentTimeMillis() < endAt) {
            // A failed request is skipped without a message and the loop waits and tries again, so
            // hist grows only on successful polls.
            val t = runCatching { Api.get("traffic/live") }.getOrNull()
            if (t != null) {
                // An offline line ends the session at once and leaves its note on screen.
                if (!t.optBoolean("online")) { note = "লাইন এখন বন্ধ"; on = false; break }
                note = if (!t.optBoolean("available")) "এখন লাইভ দেখা যাচ্ছে না" else null
                down = t.optLong("down_bps"); up = t.optLong("up_bps")
                // The history is capped at 60 samples. At one sample every 2 s, that spans the
                // full 120 s session.
                hist.add(down to up); if (hist.size > 60) hist.removeAt(0)
            }
            delay(2000)
        }
        // Clears the toggle when the time cap runs out, so the button returns to its start label
        // while the last readings and chart stay visible.
        on = false
    }

    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("লাইভ ট্রাফিক", Modifier.weight(1f), fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
            Text(
                if (on) "বন্ধ করুন" else "দেখুন",
                Modifier.clickable { on = !on }.padding(6.dp),
                color = C.brand, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
        }

        // The placeholder shows only before the first session. After a session ends, hist keeps
        // its samples, so the stopped meter and chart remain.
        if (!on && hist.isEmpty()) {
            Text("এই মুহূর্তে আপনার লাইনে কত স্পিডে ডাটা আসছে-যাচ্ছে দেখুন।", color = C.muted, fontSize = 13.sp)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Spacer(Modifier.size(10.dp).clip(CircleShape).background(DOWN, CircleShape))
                        Text("  ডাউনলোড", color = C.muted, fontSize = 12.5.sp)
                    }
                    Text("${mbps(down)} Mbps", color = DOWN, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                }
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Spacer(Modifier.size(10.dp).clip(CircleShape).background(UP, CircleShape))
                        Text("  আপলোড", color = C.muted, fontSize = 12.5.sp)
                    }
                    Text("${mbps(up)} Mbps", color = UP, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                }
            }

            // toList passes LiveChart a copy of the samples instead of the observable state list
            // itself.
            LiveChart(hist.toList())

            Text(
                if (on) "প্রতি ২ সেকেন্ডে নতুন — ২ মিনিট পর নিজে থামবে" else "থেমে আছে",
                color = C.muted, fontSize = 12.sp,
            )
        }
        // note is reset at the start of each session and whenever a poll reports available.
        note?.let { Text(it, color = C.warnInk, fontSize = 13.sp) }
    }
}

/**
 * Loads tickets once, and any failure leaves items null, so an error looks the same as loading.
 * The card shows at most the first five tickets. The header link calls act.tab(4), and each row
 * opens its ticket by id through act.go.
 */
@Composable
fun MyTicketsCard(act: MainActivity) {
    var items by remember { mutableStateOf<List<JSONObject>?>(null) }
    LaunchedEffect(Unit) {
        items = runCatching {
            // getJSONArray throws when items is absent, and runCatching turns that into null.
            val arr = Api.get("tickets").getJSONArray("items")
            (0 until arr.length()).map { arr.getJSONObject(it) }
        }.getOrNull()
    }
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("আমার টিকিট", Modifier.weight(1f), fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
            Text(
                "সব দেখুন",
                Modifier.clickable { act.tab(4) }.padding(6.dp),
                color = C.brand, fontSize = 13.5.sp,
            )
        }
        when {
            items == null -> Text("লোড হচ্ছে…", color = C.muted, fontSize = 13.sp)
            // items is non-null in this branch because the first branch already took the null
            // case.
            items!!.isEmpty() -> Text("কোনো টিকিট নেই।", color = C.muted, fontSize = 13.sp)
            else -> items!!.take(5).forEach { t ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { act.go(Screen.Ticket(t.getInt("id"))) }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(t.optString("subject"), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        Text("#${bn(t.getInt("id"))} · ${bnDate(t.optString("created_at"), true)}",
                            color = C.muted, fontSize = 12.sp)
                    }
                    StatusPill(t.optString("status"))
                }
            }
        }
    }
}

/**
 * Rounds a size such as "1.25 TB" to a short form; TB and PB are shown as GB.
 * Input that does not look like a size is returned unchanged.
 */
fun roundSize(v: String): String {
    // Accepts a decimal number, optional whitespace, then B alone or B after one of k, K, M, G, T
    // or P. Anything else, such as the dash placeholder, is returned as given.
    val m = Regex("^([0-9.]+)\\s*([kKMGTP]?B)$").find(v.trim()) ?: return v
    // Text like "1.2.3" matches the pattern but fails to parse, and is also returned unchanged.
    var n = m.groupValues[1].toDoubleOrNull() ?: return v
    var unit = m.groupValues[2]
    // TB and PB are scaled into GB in decimal steps of 1000, so "1.25 TB" becomes 1250 GB.
    if (unit == "TB") { n *= 1000; unit = "GB" }
    if (unit == "PB") { n *= 1_000_000; unit = "GB" }
    // Values of 10 or more round to whole numbers. Smaller values keep one decimal, and a trailing
    // .0 is removed, so 1250 gives "1250 GB", 2.04 gives "2 GB" and 3.46 gives "3.5 GB".
    val s = if (n >= 10) "%.0f".format(Locale.US, n) else "%.1f".format(Locale.US, n).removeSuffix(".0")
    return "$s $unit"
}
