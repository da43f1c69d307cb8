/*
 * Renders the form for opening a support ticket and sends it with Api.post. The lambda given to
 * Loaded receives a JSON object d, and d's "kinds" array drives the chip picker. The form fields
 * are remembered state inside that lambda. On submit, the optional headline, details, since-when
 * and contact fields are joined into one text body and posted with the chosen kind and any report
 * id. A positive returned id swaps to that ticket's screen; otherwise an error line is shown. The
 * busy flag keeps the button disabled while the request runs.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** নতুন সাপোর্ট টিকিট — vertical flow: preselected report card → problem type picker → details → submit */
@Composable
fun NewTicketScreen(act: MainActivity, s: Screen.NewTicket) {
    // Submit launches its request in this scope, so the coroutine is tied to this composition
    // rather than to a global scope.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopBar("নতুন টিকিট", { act.back() })

        Loaded(act, "tickets") { d, _ ->
            var kind by remember { mutableStateOf<String?>(s.kind) }      // selected problem type
            var details by remember { mutableStateOf("") }
            var since by remember { mutableStateOf("") }                  // optional: since when
            var contact by remember { mutableStateOf("") }                // optional contact phone
            var busy by remember { mutableStateOf(false) }
            var err by remember { mutableStateOf<String?>(null) }

            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .imePadding().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)) {

                // 1. Preselected problem report
                if (s.reportId == 0 && s.headline.isNotBlank()) {
                    // Shown only when there is no report id but a headline exists; in that case
                    // the headline text itself is copied into the ticket body on submit.
                    Card(container = Color(0xFFEFF6FF), border = Color(0xFFBFDBFE)) {
                        Text("সাথে যাবে", color = Color(0xFF1E3A8A),
                            fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        Text(s.headline, color = Color(0xFF1E3A8A), fontSize = 13.sp, lineHeight = 20.sp)
                    }
                }
                if (s.reportId > 0) {
                    // With a positive reportId, the headline is only displayed here; the body does
                    // not include it and the id is sent as report_id instead.
                    Card(container = Color(0xFFEFF6FF), border = Color(0xFFBFDBFE)) {
                        Text("সমস্যা চেকের রিপোর্ট সাথে যাবে", color = Color(0xFF1E3A8A),
                            fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        Text("ফল: ${s.headline}", color = Color(0xFF1E3A8A), fontSize = 13.5.sp)
                    }
                }

                // 2. Problem type — chips
                Card {
                    Text("কী সমস্যা?", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                    // Every entry needs a "key" string because getString throws without one, while
                    // "label" is read with optString and may be absent.
                    val kindsArr = d.getJSONArray("kinds")
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        (0 until kindsArr.length()).map { kindsArr.getJSONObject(it) }.forEach { k ->
                            val sel = kind == k.getString("key")
                            // A chip counts as selected when its key equals kind; tapping it
                            // stores that key and clears any earlier error message.
                            Text(k.optString("label"),
                                Modifier.background(if (sel) Color(0xFFF5F3FF) else Color.White,
                                        RoundedCornerShape(999.dp))
                                    .border(1.5.dp, if (sel) C.brand else Color(0xFFCBD5E1),
                                        RoundedCornerShape(999.dp))
                                    .clickable { kind = k.getString("key"); err = null }
                                    .padding(horizontal = 14.dp, vertical = 9.dp),
                                color = if (sel) C.brand else C.ink,
                                fontWeight = FontWeight.SemiBold, fontSize = 13.5.sp)
                        }
                    }
                }

                // 3. Details
                Card {
                    Text("আরও কিছু জানান", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                    // take(800) also truncates pasted text, so details never exceed 800
                    // characters.
                    OutlinedTextField(details, { details = it.take(800) },
                        Modifier.fillMaxWidth().heightIn(min = 120.dp),
                        label = { Text("বিস্তারিত") },
                        placeholder = { Text("সমস্যাটা লিখুন") },
                        shape = RoundedCornerShape(12.dp))
                    OutlinedTextField(since, { since = it.take(100) },
                        Modifier.fillMaxWidth(),
                        label = { Text("কবে থেকে") },
                        placeholder = { Text("যেমন: গতকাল থেকে") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp))
                    // Keeps only digits and '+', capped at 15 characters; for example "017-1234
                    // 5678" becomes "01712345678".
                    OutlinedTextField(contact, { contact = it.filter { c -> c.isDigit() || c == '+' }.take(15) },
                        Modifier.fillMaxWidth(),
                        label = { Text("যোগাযোগ নম্বর") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        shape = RoundedCornerShape(12.dp))
                }
                // err holds either the server's msg text or an ApiException message from the last
                // submit.
                err?.let { Text(it, color = C.bad, fontSize = 14.sp) }

                // 4. Submit
                PrimaryButton(
                    if (busy) "পাঠানো হচ্ছে…" else "টিকিট পাঠান",
                    enabled = kind != null && !busy,
                    onClick = {
                        busy = true; err = null
                        // one readable details block
                        val body = buildString {
                            // Example: headline "Slow", details "no signal", since "yesterday"
                            // gives "Slow\nno signal\nকবে থেকে: yesterday" after the outer trim
                            // removes the final newline; if every field is blank the body is
                            // empty.
                            if (s.reportId == 0 && s.headline.isNotBlank()) append(s.headline.trim()).append('\n')
                            if (details.isNotBlank()) append(details.trim()).append('\n')
                            if (since.isNotBlank()) append("কবে থেকে: ").append(since.trim()).append('\n')
                            if (contact.isNotBlank()) append("যোগাযোগ: ").append(contact).append('\n')
                        }.trim()
                        scope.launch {
                            try {
                                // kind is non-null here because the button is enabled only once a
                                // kind is chosen; report_id is null when there is no report.
                                val r = Api.post("tickets", mapOf(
                                    "kind" to kind, "details" to body,
                                    "report_id" to if (s.reportId > 0) s.reportId.toString() else null))
                                // optInt yields 0 when "id" is missing or not numeric, so such a
                                // reply is treated as a failure.
                                val id = r.optInt("id")
                                // On failure the reply's "msg" text is shown; on success the
                                // current screen is replaced by the new ticket's screen.
                                if (id > 0) act.replace(Screen.Ticket(id)) else err = r.optString("msg")
                            } catch (e: ApiException) {
                                // Only ApiException is handled here; its message becomes the
                                // visible error.
                                err = e.message
                            } finally {
                                // Runs on every outcome, so the button becomes usable again after
                                // both success and failure.
                                busy = false
                            }
                        }
                    })

                Text("টিকিট পাঠালে অফিস দেখবে, টেকনিশিয়ান ঠিক হলে আপনাকে জানানো হবে।",
                    modifier = Modifier.fillMaxWidth(), color = C.muted, fontSize = 12.5.sp)
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
