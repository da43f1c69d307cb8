/*
 * A live WiFi meter: every second it reads the WiFi link (meterWifi) and pings the router once
 * (meterPing), and shows the signal as a Zone (a word, a sub-line and its colours from S) with
 * the WiFi name, band, link speed and the router's ping time. Off WiFi it shows
 * ExtrasSingletons.noWifiContent instead. Without the location permission Android hides the WiFi
 * name, so a card with CheckSingletons.cardBody asks for it the way CheckScreen does.
 */
package com.lorriro.isp.customer

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** The signal strength as a word: -60 dBm and up is good, -72 and up fair, weaker is weak. */
internal fun zoneOf(rssi: Int): Zone = when {
    // Branches are checked top down and the first match wins, so -60 is good, -61 to -72 is fair
    // and -73 is weak; the fair test needs no upper bound because anything at -60 or above never
    // reaches it.
    rssi >= -60 -> Zone("ভালো", "সিগন্যাল জোরালো — এখানে নেট ভালো চলবে", S.ok, S.okSoft, S.okInk)
    rssi >= -72 -> Zone("মোটামুটি", "চলবে, তবে রাউটারের আরও কাছে গেলে ভালো হয়", S.warn, S.warnSoft, S.warnInk)
    else -> Zone("দুর্বল", "রাউটারের কাছে যান বা মাঝের দেয়াল কমান", S.bad, S.badSoft, S.badInk)
}

/**
 * Polls the link once a second and redraws from three pieces of state: wifi stays null until the
 * first read (Loading shows), then drives the off-WiFi card or the zone and detail cards. act is
 * only used to go back.
 */
@Composable
fun MeterScreen(act: MainActivity) {
    val ctx = LocalContext.current
    var wifi by remember { mutableStateOf<WifiNow?>(null) }
    var ping by remember { mutableStateOf<Double?>(null) }
    // Tells "not measured yet" (false) apart from "measured, no reply" (true with ping null), so
    // the ping row can show the right one of its two waiting texts.
    var pinged by remember { mutableStateOf(false) }
    // Computed once when the screen is composed; after that only the permission callback below
    // updates it, so a grant made elsewhere shows only when the screen is composed afresh.
    var hasLoc by remember { mutableStateOf(Diagnose.hasLocation(ctx)) }
    // The callback ignores the per-permission results and asks Diagnose.hasLocation again, so the
    // permission card hides exactly when that check passes, whatever subset the user allowed.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { hasLoc = Diagnose.hasLocation(ctx) }

    // Keyed on Unit, the effect starts once and is cancelled when the screen leaves composition,
    // which is what ends this otherwise endless loop at its suspension points.
    LaunchedEffect(Unit) {
        while (true) {
            val w = meterWifi(ctx)
            // The link figures are published before the ping is awaited, so band, speed and signal
            // update even while a slow ping is still out.
            wifi = w
            // meterPing runs the ping on the IO dispatcher.
            ping = if (w.connected) meterPing(ctx) else null
            // Set only after the ping finishes. After a return to WiFi, the first round still
            // holds false from the off-WiFi round, so the row says it is measuring. Later rounds
            // keep showing the previous ping until the new one lands.
            pinged = w.connected
            // The wait comes on top of the time the read and the ping take, so one round lasts a
            // second plus the ping.
            delay(1000)
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar("WiFi মিটার", onBack = { act.back() })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Copied to a local so the null and connected checks below smart-cast on one snapshot
            // of the delegated state.
            val w = wifi
            when {
                w == null -> Loading()
                !w.connected -> Card(container = C.warnSoft, border = Color(0xFFFDE68A)) { ExtrasSingletons.noWifiContent() }
                else -> {
                    val z = zoneOf(w.rssi)
                    Card(container = z.soft, border = z.color) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(18.dp).background(z.color, CircleShape))
                            Text(z.word, Modifier.padding(start = 10.dp).weight(1f), color = z.ink, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                            Text("${w.rssi.bn()} dBm", color = z.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        }
                        Text(z.sub, color = z.ink, fontSize = 14.sp)
                    }
                    Card {
                        // wifiNow gives a null name when the system reports it empty or as
                        // "<unknown ssid>", which happens without location access.
                        Kv2("WiFi-র নাম", w.ssid ?: "— (লোকেশনের অনুমতি নেই)")
                        // band is "5" for frequencies of 4900 MHz and up, otherwise "2.4".
                        Kv2("ব্যান্ড", "${bn(w.band)} GHz")
                        Kv2("লিংক স্পিড", "${w.linkMbps.bn()} Mbps")
                        Kv2("রাউটারে পিং", when {
                            !pinged -> "মাপা হচ্ছে…"
                            ping == null -> "সাড়া নেই"
                            else -> "${bn(ping)} ms"
                        })
                        Text("প্রতি সেকেন্ডে নতুন করে মাপা হচ্ছে — ফোন হাতে নিয়ে ঘরের বিভিন্ন জায়গায় হেঁটে দেখুন।", color = C.muted, fontSize = 12.5.sp)
                    }
                }
            }
            // Shown under whichever signal state is on screen, because the name row needs this
            // permission in every state.
            if (!hasLoc) {
                Card(container = Color(0xFFEFF6FF), border = Color(0xFFBFDBFE), content = CheckSingletons.cardBody)
                PrimaryButton("অনুমতি দিন") {
                    perm.launch(buildList {
                        add(Manifest.permission.ACCESS_FINE_LOCATION)
                        add(Manifest.permission.ACCESS_COARSE_LOCATION)
                        // NEARBY_WIFI_DEVICES only exists from API 33, so older devices are asked
                        // for the two location permissions alone.
                        if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.NEARBY_WIFI_DEVICES)
                    }.toTypedArray())
                }
            }
        }
    }
}
