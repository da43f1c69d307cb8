/*
 * The shared building blocks of every screen: Card, TopBar, the two buttons, icon tiles, the
 * ticket status pill, the loading spinner, Loaded (fetch a path, then show it or its error with a
 * retry), and the usage and live charts.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun Card(container: Color = Color.White, border: Color = S.border, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(container, RoundedCornerShape(16.dp)).border(1.dp, border, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), content = content
    )
}

@Composable
fun TopBar(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().background(Color.White).height(56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) IconButton(onClick = onBack, content = ComposableSingletonsUi.backIcon)
        Text(title, Modifier.weight(1f).padding(horizontal = 12.dp), color = C.ink, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        actions()
    }
}

@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth().height(52.dp), enabled = enabled, shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = C.brand)) { Text(text, fontWeight = FontWeight.Bold, fontSize = 15.sp) }
}

@Composable
fun SecondaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(onClick, Modifier.fillMaxWidth().height(50.dp), enabled = enabled, shape = RoundedCornerShape(12.dp)) {
        Text(text, color = C.brand, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    }
}

@Composable
fun IconTile(icon: ImageVector, bg: Color = C.brandSoft, fg: Color = C.brand, size: Int = 44) {
    Box(Modifier.size(size.dp).background(bg, RoundedCornerShape((size / 4).dp)), contentAlignment = Alignment.Center) {
        Icon(icon, null, tint = fg, modifier = Modifier.size((size / 2).dp))
    }
}

@Composable
fun RoundIcon(icon: ImageVector, bg: Color, fg: Color, size: Int) {
    Box(Modifier.size(size.dp).background(bg, CircleShape), contentAlignment = Alignment.Center) {
        Icon(icon, null, tint = fg, modifier = Modifier.size((size / 2).dp))
    }
}

/** A ticket's status as a coloured word; an unknown status shows as it came. */
@Composable
fun StatusPill(status: String) {
    val (label, bg, fg) = when (status) {
        "open" -> Triple("খোলা", S.warnSoft, S.warnInk)
        "working" -> Triple("কাজ চলছে", S.areaSoft, S.areaInk)
        "resolved" -> Triple("সমাধান হয়েছে", S.okSoft, S.okInk)
        "closed" -> Triple("বন্ধ", Color(0xFFF1F5F9), C.muted)
        else -> Triple(status, Color(0xFFF1F5F9), C.muted)
    }
    Text(label, Modifier.background(bg, RoundedCornerShape(999.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun Loading() {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = C.brand) }
}

/**
 * Fetches path once (and again on retry or reload) and hands the reply to content with a reload
 * function; while it loads a spinner shows, and a failure shows its message with a retry button.
 */
@Composable
fun Loaded(act: MainActivity, path: String, content: @Composable (JSONObject, () -> Unit) -> Unit) {
    var round by remember { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(path, round) {
        err = null
        try { data = Api.get(path) } catch (e: ApiException) { err = e.message; if (e.code == 401) act.loggedOut() }
    }
    val d = data
    when {
        err != null -> Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(err!!, color = C.bad, fontSize = 14.sp)
            OutlinedButton({ round++ }, content = ComposableSingletonsUi.retryLabel)
        }
        d == null -> Loading()
        else -> content(d) { round++ }
    }
}

/** Daily download and upload bars side by side, scaled to the largest value. */
@Composable
fun UsageChart(days: List<Triple<String, Long, Long>>) {
    val max = days.maxOfOrNull { maxOf(it.second, it.third) }?.coerceAtLeast(1) ?: 1
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        if (days.isEmpty()) return@Canvas
        val slot = size.width / days.size; val bar = slot * 0.35f
        days.forEachIndexed { i, (_, down, up) ->
            val x = i * slot + slot * 0.1f
            val hd = size.height * down / max; val hu = size.height * up / max
            drawRect(DOWN, Offset(x, size.height - hd), androidx.compose.ui.geometry.Size(bar, hd))
            drawRect(UP, Offset(x + bar, size.height - hu), androidx.compose.ui.geometry.Size(bar, hu))
        }
    }
}

/** Download and upload rates over time as two lines, newest on the right. */
@Composable
fun LiveChart(samples: List<Pair<Long, Long>>) {
    val max = samples.maxOfOrNull { maxOf(it.first, it.second) }?.coerceAtLeast(1) ?: 1
    Canvas(Modifier.fillMaxWidth().height(90.dp)) {
        if (samples.size < 2) return@Canvas
        val step = size.width / (samples.size - 1)
        fun y(v: Long) = size.height - size.height * v / max
        for (i in 1 until samples.size) {
            drawLine(DOWN, Offset((i - 1) * step, y(samples[i - 1].first)), Offset(i * step, y(samples[i].first)), 3f)
            drawLine(UP, Offset((i - 1) * step, y(samples[i - 1].second)), Offset(i * step, y(samples[i].second)), 3f)
        }
    }
}
