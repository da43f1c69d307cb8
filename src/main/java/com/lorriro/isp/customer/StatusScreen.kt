/*
 * The line status tab: the line from `line` shown as a Zone (green when there is no fault and the
 * line is online, red otherwise) with its why_title, laser reading and last check time. "এখনই চেক
 * করুন" runs checkLine (line/check) into the same state and shows its note. Where the line has a
 * fault, the self-help steps, a way to the Fix screen for that fault and a quick ticket built from
 * the line (quickTicket opens the new ticket). Then the usage and live traffic cards.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun StatusScreen(act: MainActivity) {
    Column(Modifier.fillMaxSize()) {
        TopBar("লাইনের অবস্থা")
        Loaded(act, "line") { first, _ ->
            val scope = rememberCoroutineScope()
            // checkLine writes the re-read line here, so the view follows the latest check.
            val detail = remember(first) { mutableStateOf(first) }
            val note = remember { mutableStateOf("") }
            val checking = remember { mutableStateOf(false) }
            val msg = remember { mutableStateOf("") }
            val busy = remember { mutableStateOf(false) }

            val line = detail.value
            val why = if (line.isNull("why")) null else line.optString("why")
            val zone = if (why == null && line.optBoolean("online"))
                Zone("ঠিক আছে", line.optString("why_title"), S.ok, S.okSoft, S.okInk)
            else Zone("সমস্যা আছে", line.optString("why_title"), S.bad, S.badSoft, S.badInk)

            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Card(container = zone.soft, border = zone.color) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(12.dp).background(zone.color, CircleShape))
                        Text("  ${zone.word}", color = zone.ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    Text(zone.sub, color = zone.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    line.optJSONObject("laser")?.let { Text("লেজার সিগন্যাল: ${bn(it.optDouble("dbm"))} dBm", color = zone.ink, fontSize = 14.sp) }
                    val at = line.optString("checked_at")
                    if (at.isNotEmpty()) Text("শেষ চেক: ${bnDate(at)} ${bn(at.substringAfter('T', "").take(5))}", color = C.muted, fontSize = 12.5.sp)
                }

                SecondaryButton(if (checking.value) "চেক হচ্ছে…" else "এখনই চেক করুন", enabled = !checking.value) {
                    checking.value = true
                    scope.launch { checkLine(detail, note, checking) }
                }
                if (note.value.isNotEmpty()) Text(note.value, color = C.muted, fontSize = 13.5.sp)

                if (why != null) {
                    Card(container = S.warnSoft, border = Color(0xFFFDE68A), content = CheckSingletons.cardSteps)
                    PrimaryButton("ধাপে ধাপে ঠিক করুন") { act.go(Screen.Fix(why)) }
                    SecondaryButton(if (busy.value) "পাঠানো হচ্ছে…" else "অফিসকে জানান — টিকিট খুলুন", enabled = !busy.value) {
                        busy.value = true
                        scope.launch { quickTicket(line, act, msg, busy) }
                    }
                    if (msg.value.isNotEmpty()) Text(msg.value, color = C.muted, fontSize = 13.5.sp)
                }

                UsageCard()
                LiveTrafficCard()
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
