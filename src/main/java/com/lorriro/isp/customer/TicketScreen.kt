/*
 * One support ticket as the backend holds it: subject, kind, status, the text the customer sent,
 * when it was opened and the office's replies. Once the ticket is resolved or closed and not yet
 * rated, it offers five stars and an optional note, sent through rateTicket; the backend's answer
 * shows under the form, and after a successful rating (or when one already exists) the rating is
 * shown instead of the form.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun TicketScreen(act: MainActivity, id: Int) {
    Column(Modifier.fillMaxSize()) {
        TopBar("টিকিট #${bn(id)}", { act.back() })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Loaded(act, "tickets/$id") { t, _ ->
                val status = t.optString("status")
                Card {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(t.optString("subject"), Modifier.weight(1f).padding(end = 8.dp), color = C.ink,
                            fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                        StatusPill(status)
                    }
                    Text("ধরন: ${t.optString("kind_label")}", color = C.muted, fontSize = 13.5.sp)
                    Text("খোলা হয়েছে: ${bnDate(t.optString("created_at"))}", color = C.muted, fontSize = 13.5.sp)
                }
                Card {
                    Text("আপনি যা লিখেছেন", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                    Text(t.optString("details").ifBlank { "—" }, color = C.ink, fontSize = 14.sp, lineHeight = 21.sp)
                }
                val replies = t.optJSONArray("replies")
                if (replies != null && replies.length() > 0) Card {
                    Text("অফিসের উত্তর", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                    for (i in 0 until replies.length()) {
                        val r = replies.getJSONObject(i)
                        Column {
                            Text(r.optString("from"), color = C.brand, fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
                            Text(r.optString("text"), color = C.ink, fontSize = 14.sp)
                            Text(bnDate(r.optString("at")), color = C.muted, fontSize = 12.sp)
                        }
                    }
                }
                if (status == "resolved" || status == "closed") Rating(id, t.optJSONObject("rating"))
            }
        }
    }
}

/** The rating form, or the rating itself once one exists (from the backend or just sent). */
@Composable
private fun Rating(id: Int, given: JSONObject?) {
    val scope = rememberCoroutineScope()
    val stars = remember { mutableIntStateOf(0) }
    val note = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val done = remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    Card {
        if (given != null || done.value) {
            val n = given?.optInt("stars") ?: stars.intValue
            val text = given?.optString("note") ?: note.value
            Text("আপনার রেটিং", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
            Text("★".repeat(n) + "☆".repeat(5 - n), color = C.warnInk, fontSize = 24.sp)
            if (text.isNotBlank() && text != "null") Text(text, color = C.ink, fontSize = 14.sp)
            if (msg.value.isNotEmpty()) Text(msg.value, color = C.okInk, fontSize = 14.sp)
        } else {
            Text("কেমন সমাধান পেলেন?", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (i in 1..5) Text(if (i <= stars.intValue) "★" else "☆",
                    Modifier.clickable { stars.intValue = i; msg.value = "" }.padding(4.dp),
                    color = if (i <= stars.intValue) C.warnInk else C.muted, fontSize = 32.sp)
            }
            OutlinedTextField(note.value, { note.value = it.take(300) }, Modifier.fillMaxWidth(),
                label = ComposableSingletonsScreens.rateNoteLabel, shape = RoundedCornerShape(12.dp))
            if (msg.value.isNotEmpty()) Text(msg.value, color = C.bad, fontSize = 14.sp)
            PrimaryButton(if (busy) "পাঠানো হচ্ছে…" else "রেটিং পাঠান", enabled = stars.intValue > 0 && !busy) {
                busy = true
                scope.launch { try { rateTicket(id, stars, note, msg, done) } finally { busy = false } }
            }
        }
    }
}
