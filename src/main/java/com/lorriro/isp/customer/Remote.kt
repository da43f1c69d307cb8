/*
 * Shows one of three views for remote support: a consent screen for a pending request, a status
 * view while a session runs, or an idle notice. RemoteScreen fetches the pending session from Api
 * each time AppEvents.remoteAsk changes, unless RemoteState.running is already true, and then
 * ticks a clock every second that drives both countdowns. Accepting posts to the accept endpoint
 * and passes the returned sid, agent token, relay URL and end time to RemoteAgentService.start.
 * Denying posts to deny and navigates back. Running labels the live session from
 * RemoteState.status and endsAt and stops it through RemoteAgentService.stop.
 */
package com.lorriro.isp.customer

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// ---------------------------------------------------------------- Remote support

@Composable
fun RemoteScreen(act: MainActivity) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the fetched session JSON, or null when nothing is pending, the fetch failed, or the
    // request has been accepted or denied.
    val req = remember { mutableStateOf<JSONObject?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    // Refreshed every second by the effect loop; the expiry check and both countdowns compare
    // their deadlines against this value, so they update on each tick.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Wall-clock millis at which the pending ask expires; it stays 0 until a session loads, which
    // makes the consent condition false.
    val askEnds = remember { mutableLongStateOf(0L) }
    // Keyed on AppEvents.remoteAsk, so a change cancels the running ticker, fetches again and
    // starts a new loop.
    LaunchedEffect(AppEvents.remoteAsk) {
        if (!RemoteState.running) {
            // runCatching turns any failure into null, so a failed fetch shows the idle card
            // rather than an error.
            req.value = runCatching { Api.get("remote/pending").optJSONObject("session") }.getOrNull()
            // Converts the relative seconds_left into an absolute deadline at fetch time; for
            // example, 90 gives fetch time plus 90000 ms. A missing field gives 0, so the ask
            // expires by the next tick.
            req.value?.let { askEnds.longValue = System.currentTimeMillis() + it.optLong("seconds_left") * 1000 }
        }
        // Set even when the fetch was skipped or failed, so the Loading branch always ends.
        loaded.value = true
        // Loops until the effect is cancelled by a key change or by leaving composition.
        while (true) { delay(1000); now.longValue = System.currentTimeMillis() }
    }
    // Does nothing if no request is held, for example when it was already cleared.
    fun accept() {
        val m = req.value ?: return
        // busy disables the approve button so a second tap cannot post accept twice; the old error
        // is cleared first.
        busy.value = true; err.value = null
        scope.launch {
            try {
                val r = Api.post("remote/${m.getString("sid")}/accept")
                // The session end time comes from seconds_left and falls back to 1800 seconds (30
                // minutes) when the field is absent.
                RemoteAgentService.start(ctx, r.getString("sid"), r.getString("agent_token"),
                    r.getString("relay_url"), System.currentTimeMillis() + r.optLong("seconds_left", 1800) * 1000)
                // Clearing req removes the consent card; only an ApiException message is shown
                // below, and finally always resets busy.
                req.value = null
            } catch (e: ApiException) { err.value = e.message } finally { busy.value = false }
        }
    }
    // The permission result is ignored; accepting proceeds either way.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { accept() }
    // The top bar stays fixed while the content column below it scrolls.
    Column(Modifier.fillMaxSize()) {
        TopBar("রিমোট সাপোর্ট", act::back)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Branch order matters: a running session wins over loading, and loading wins over
            // consent.
            when {
                RemoteState.running -> Running(now.longValue) { RemoteAgentService.stop(ctx) }
                !loaded.value -> Loading()
                // Consent is offered only while an ask is pending and unexpired.
                req.value != null && req.value!!.optString("state") == "pending" &&
                    askEnds.longValue > now.longValue -> {
                    // Captured so the button callbacks act on this request's sid.
                    val m = req.value!!
                    // Pending consent screen.
                    Card {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(52.dp).background(Color(0xFFE0F2FE), CircleShape),
                                contentAlignment = Alignment.Center) {
                                // The staff name's first character serves as the avatar; an empty
                                // name leaves the circle blank.
                                Text(m.optString("staff").take(1), color = Color(0xFF075985), fontSize = 20.sp,
                                    fontWeight = FontWeight.ExtraBold)
                            }
                            Column(Modifier.padding(start = 12.dp)) {
                                Text("${m.optString("staff")} চাইছেন", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                                Text("আমাদের অফিসের টেকনিশিয়ান", color = C.muted, fontSize = 13.sp)
                            }
                        }
                    }
                    Card {
                        Text("কেন", color = C.muted, fontSize = 13.sp)
                        Text(m.optString("reason"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Kv2("কী খুলবে", "শুধু আপনার রাউটারের পাতা")
                        // The displayed duration falls back to 30 minutes when minutes is missing.
                        Kv2("কতক্ষণ", "${bn(m.optInt("minutes", 30))} মিনিট, তারপর নিজে বন্ধ")
                        Kv2("কোন পথে", "WiFi না চললে মোবাইল ডাটা")
                    }
                    Card(container = Color(0xFFFFFBEB), border = Color(0xFFFDE68A)) {
                        Text(buildAnnotatedString {
                            append("গুরুত্বপূর্ণ: এটা চালু থাকা অবস্থায় ")
                            withStyle(SpanStyle(fontWeight = FontWeight.ExtraBold)) { append("রাউটারের") }
                            append(" সাথে যুক্ত থাকবেন — WiFi না চললে মোবাইল ডাটা পুড়বে।\n\n১. \"অনুমোদন দিন\" চাপুন\n২. রাউটার লগইন পাতা খুলবে\n৩. Home Shield অ্যাপ ছোট করে রাখুন\n৪. FIX স্ক্রিন থাকা অবস্থায় রাউটারের লাল বাটন চাপুন\n৫. ২-৩ মিনিট অপেক্ষা করুন\n৬. আগের ইন্টারনেটে ফিরুন; এবং/অথবা Home Shield অ্যাপে '৫-মিনিট ইন্টারনেট লস' ঠিক করুন বাটন চাপুন")
                        }, fontSize = 13.5.sp, lineHeight = 21.sp)
                    }
                    // Remaining seconds, clamped so the countdown never goes negative; for
                    // example, 125000 ms left gives 125 s, shown as 2:05.
                    val left = ((askEnds.longValue - now.longValue) / 1000).coerceAtLeast(0)
                    // The seconds are zero-padded to two characters before going through bn, so 5
                    // becomes "05".
                    Text("অনুরোধটা ${bn(left / 60)}:${bn((left % 60).toString().padStart(2, '0'))} মিনিট পর বাতিল হবে",
                        color = C.muted, fontSize = 13.sp, modifier = Modifier.fillMaxWidth())
                    err.value?.let { Text(it, color = C.bad, fontSize = 14.sp) }
                    // While busy, the label switches to the starting text and the button is
                    // disabled.
                    PrimaryButton(if (busy.value) "চালু হচ্ছে…" else "অনুমতি দিন", enabled = !busy.value) {
                        // Android only has the POST_NOTIFICATIONS runtime permission from API 33
                        // onward, so older versions call accept directly.
                        if (Build.VERSION.SDK_INT >= 33)
                            notifLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS) else accept()
                    }
                    SecondaryButton("না, দেব না") {
                        scope.launch {
                            // A failed deny post is swallowed; the request is still cleared and
                            // the screen goes back.
                            runCatching { Api.post("remote/${m.getString("sid")}/deny") }
                            req.value = null; act.back()
                        }
                    }
                }
                else ->
                    Card { Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.SupportAgent, null, tint = Color(0xFF047481), modifier = Modifier.size(40.dp))
                        Spacer(Modifier.height(8.dp))
                        Text("এখন কোনো রিমোট সাপোর্ট অনুরোধ নেই", fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "এডমিন যখন সাপোর্টের জন্য অনুরোধ পাঠাবে, তখন এখানে একটি নিশ্চিতকরণ দেখাবে। " +
                                "আপনার অনুমতি ছাড়া কেউ আপনার সিস্টেম নিয়ন্ত্রণ করতে পারবে না।",
                            color = C.muted, fontSize = 13.5.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        )
                    } }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
fun Running(now: Long, onStop: () -> Unit) {
    // Remaining session seconds, measured from RemoteState.endsAt against the parent's ticking
    // now, so this view recomposes every second.
    val left = ((RemoteState.endsAt - now) / 1000).coerceAtLeast(0)
    // Only the exact status "active" gets the green styling; every other status is shown in amber.
    val active = RemoteState.status == "active"
    Card(container = if (active) Color(0xFFECFDF5) else Color(0xFFFFFBEB),
        border = if (active) Color(0xFFA7F3D0) else Color(0xFFFDE68A)) {
        // Any status not listed falls through to the generic connecting label.
        val label = when (RemoteState.status) {
            "active" -> "সংযোগ চালু আছে"
            "reconnecting" -> "আবার যুক্ত হচ্ছে…"
            "waiting_router" -> "রাউটার পাওয়া যাচ্ছে না"
            else -> "যুক্ত হচ্ছে…"
        }
        Text(label, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
            color = if (active) C.okInk else C.warnInk)
        // The WiFi hint appears only when the router cannot be reached.
        if (RemoteState.status == "waiting_router")
            Text("ফোন বাসার WiFi-তে যুক্ত করুন।", color = C.warnInk, fontSize = 13.5.sp)
        // Uses the same minutes:seconds formatting as the consent countdown.
        Text("নিজে থেকে বন্ধ হবে ${bn(left / 60)}:${bn((left % 60).toString().padStart(2, '0'))} মিনিট পরে",
            color = C.muted, fontSize = 13.5.sp)
    }
    Card {
        Text("এই সময়ে যা যা ঘটবে", fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        // Fixed bullet list describing what happens during the session.
        listOf("আপনার রাউটারের লগইন পাতা একটা ট্যাবে খুলে রাখা হবে",
            "এটা শুধু আপনার ISP রাউটার — ইন্টারনেটের অন্য কিছু নয়",
            "আপনি এই অ্যাপ বন্ধ করলেই সাথে সাথে সব বন্ধ হবে",
            "প্রতিটি কাজ আপনার রেকর্ডে থাকবে (শুধু ১৮+)").forEach {
            Row { Text("•  ", color = C.muted, fontSize = 13.5.sp); Text(it, color = C.muted, fontSize = 13.5.sp) }
        }
    }
    Card {
        Text("যেগুলো কখনো হবে না", fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        // Fixed bullet list in the error colour with a cross marker, describing what never
        // happens.
        listOf("কেউ আপনার SMS, কল, ছবি, পাসওয়ার্ড, ব্যাংকের কিছুই পড়তে বা দেখতে পারবে না — এটা অ্যাড্রয়েডের নিয়মেই বন্ধ",
            "আপনার পিছনে কেউ WiFi অথবা ভিপিএন নাম ঠিক করছে না",
            "Home Shield অথবা রিমোট সাপোর্ট কোনোটাই ইন্টারনেটে যাত্রীদের ছবি পাঠায় না").forEach {
            Row { Text("✕  ", color = C.bad, fontSize = 13.5.sp); Text(it, color = C.bad, fontSize = 13.5.sp) }
        }
    }
    Spacer(Modifier.height(8.dp))
    // onStop runs straight away with no confirmation step; the parent passes in
    // RemoteAgentService.stop.
    Button(onClick = onStop, modifier = Modifier.fillMaxWidth().height(54.dp),
        shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = C.bad)) {
        Icon(Icons.Filled.Close, null); Spacer(Modifier.width(8.dp))
        Text("এখনই বন্ধ করুন", fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * Two-column row: the weighted label takes the spare width, so the value sits at its natural width
 * on the right edge.
 */
@Composable fun Kv2(k: String, v: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text(k, Modifier.weight(1f), color = C.muted, fontSize = 14.sp)
        Text(v, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
