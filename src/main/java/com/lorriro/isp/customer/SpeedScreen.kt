/*
 * The speed test. A tap measures the server's connect time (speedProbe), then the download and
 * the upload against the provider's speed server (speedDownload, speedUpload), showing the stage
 * text and the live Mbps while they run and the three figures after. On mobile data the test
 * moves less data. The backend allows one test every few minutes; its refusal arrives as an
 * ApiException whose message is shown.
 */
package com.lorriro.isp.customer

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * stage and live are kept as state holders, not delegated, because they are handed to
 * speedDownload and speedUpload, which set the stage text and the live Mbps while they run.
 */
@Composable
fun SpeedScreen(act: MainActivity) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val stage = remember { mutableStateOf("") }
    val live = remember { mutableStateOf(0.0) }
    var running by remember { mutableStateOf(false) }
    var ping by remember { mutableStateOf<Long?>(null) }
    var down by remember { mutableStateOf<Double?>(null) }
    var up by remember { mutableStateOf<Double?>(null) }
    var mobile by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // Clears every earlier figure first so old results never mix with the new run. The button is
    // hidden while running is true, so a second run cannot start on top of this one.
    fun start() {
        running = true; err = null; ping = null; down = null; up = null; live.value = 0.0
        scope.launch {
            try {
                stage.value = "সার্ভারের সাড়া মাপা হচ্ছে…"
                ping = withContext(Dispatchers.IO) { speedProbe() }
                val cm = ctx.getSystemService(ConnectivityManager::class.java)
                // The network type is read at test time, so moving from WiFi to mobile data
                // between two runs changes how much data the next run moves.
                mobile = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
                // One id is shared by download and upload so both halves are sent as parts of the
                // same test.
                val tid = UUID.randomUUID().toString()
                down = speedDownload(mobile, stage, live, tid)
                // Reset between stages so the upload's live figure starts from zero, not from the
                // download's last reading.
                live.value = 0.0
                up = speedUpload(mobile, stage, live, tid)
            } catch (e: ApiException) {
                err = e.message
            } finally {
                // Runs after success, an ApiException or cancellation, so the button always comes
                // back.
                running = false
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar("স্পিড টেস্ট", onBack = { act.back() })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            if (running) Card {
                Text(stage.value, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("${bn(live.value)} Mbps", color = C.brand, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
                Loading()
            }
            // Appears as soon as any figure exists, so a run that failed partway still shows what
            // it measured.
            if (ping != null || down != null) Card {
                Text("ফলাফল", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                SpeedRow("পিং", ping?.let { "${it.bn()} ms" } ?: "—")
                SpeedRow("ডাউনলোড", down?.let { "${bn(it)} Mbps" } ?: "—")
                SpeedRow("আপলোড", up?.let { "${bn(it)} Mbps" } ?: "—")
                if (mobile) Text("মোবাইল ডাটায় কম ডাটা দিয়ে মাপা হয়েছে।", color = C.muted, fontSize = 12.5.sp)
            }
            err?.let { Card(container = C.badSoft, border = Color(0xFFFECDD3)) { Text(it, color = S.badInk, fontSize = 14.sp) } }
            if (!running) {
                // Only shown before any result or error exists on this screen.
                if (ping == null && down == null && err == null) Card {
                    Text("ডাউনলোড আর আপলোডের গতি মাপা হবে — প্রায় ২০ সেকেন্ড লাগবে। এই সময় অন্য ডাউনলোড বন্ধ রাখুন।", color = C.muted, fontSize = 14.sp, lineHeight = 22.sp)
                }
                // Reads "start" until a download result or an error exists. After an error with
                // only a ping measured, the label is "test again".
                PrimaryButton(if (down == null && err == null) "টেস্ট শুরু করুন" else "আবার টেস্ট করুন") { start() }
            }
        }
    }
}

/**
 * The label takes the remaining width so the value sits at the right edge.
 */
@Composable private fun SpeedRow(k: String, v: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(k, Modifier.weight(1f), color = C.muted, fontSize = 14.sp); Text(v, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
    }
}
