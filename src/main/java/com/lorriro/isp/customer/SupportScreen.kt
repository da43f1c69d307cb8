/*
 * The support tab: a top bar with the helpline call (when the remote config names a helpline) and
 * a new-ticket action, the remote support card that opens the remote screen, and the customer's
 * tickets from the backend, newest first, each opening its own screen. The list is fetched each
 * time the tab is shown, so a ticket made a moment ago is already in it.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SupportScreen(act: MainActivity) {
    Column(Modifier.fillMaxSize()) {
        TopBar("সাপোর্ট", actions = {
            RemoteCfg.helpline?.let { hl -> IconButton({ act.call(hl) }, content = ComposableSingletonsScreens.callIcon) }
            IconButton({ act.go(Screen.NewTicket()) }) { Icon(Ic.plus, "নতুন টিকিট", tint = C.brand) }
        })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {

            Box(Modifier.clip(RoundedCornerShape(16.dp)).clickable { act.go(Screen.Remote) }) {
                Card(content = ComposableSingletonsScreens.remoteSupportRow)
            }

            Loaded(act, "tickets") { d, _ ->
                val arr = d.optJSONArray("items")
                val items = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }
                Card {
                    Text("আমার টিকিট", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                    if (items.isEmpty()) Text("এখনো কোনো টিকিট নেই।", color = C.muted, fontSize = 13.5.sp)
                    items.forEach { t ->
                        val id = t.getInt("id")
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { act.go(Screen.Ticket(id)) }
                            .padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f).padding(end = 8.dp)) {
                                Text(t.optString("subject"), color = C.ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                Text("#${bn(id)} · ${bnDate(t.optString("created_at"))}", color = C.muted, fontSize = 12.sp)
                            }
                            StatusPill(t.optString("status"))
                        }
                    }
                }
            }

            PrimaryButton("নতুন টিকিট খুলুন") { act.go(Screen.NewTicket()) }
        }
    }
}
