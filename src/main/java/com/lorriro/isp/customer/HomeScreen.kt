/*
 * The home tab: a top bar greeting the customer by name from `me`, with the bell (opens Feed,
 * marked with a dot while the feed holds a notice newer than the one Seen last) and a refresh
 * icon that reloads the greeting, the bell's mark and the cards below. Under it the remote support
 * card (opens Screen.Remote), the tools (problem check, speed test, router devices, WiFi meter,
 * settings), MyTicketsCard and the remotely configured RemoteMenu.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.background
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HomeScreen(act: MainActivity) {
    val ctx = LocalContext.current
    // Bumped by the refresh icon; the fetches below and the cards are keyed on it.
    var round by remember { mutableIntStateOf(0) }
    var name by remember { mutableStateOf<String?>(null) }
    var fresh by remember { mutableStateOf(false) }
    // Home leaves composition while Feed is on top, so coming back runs this again and the mark
    // follows the Seen value that Feed just stored. Both reads land together; a failed one keeps
    // what was shown.
    LaunchedEffect(round) {
        val me = runCatching { Api.get("me").optString("name") }.getOrNull()
        val feed = runCatching { Api.get("feed").optJSONArray("items") }.getOrNull()
        me?.let { name = it.ifEmpty { null } }
        feed?.let { arr ->
            val seen = Seen.get(ctx)
            fresh = (0 until arr.length()).any { arr.getJSONObject(it).optString("at") > seen }
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(name?.let { "হ্যালো, $it" } ?: "হোম") {
            Box {
                IconButton(onClick = { act.go(Screen.Feed) }, content = ComposableSingletonsScreens.bellIcon)
                if (fresh) Box(
                    Modifier.align(Alignment.TopEnd).padding(10.dp).size(9.dp).background(C.bad, CircleShape)
                        .semantics { contentDescription = "নতুন নোটিফিকেশন" }
                )
            }
            IconButton(onClick = { round++ }, content = ComposableSingletonsScreens.refreshIcon)
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(Modifier.clip(RoundedCornerShape(16.dp)).clickable { act.go(Screen.Remote) }) {
                Card(content = ComposableSingletonsScreens.remoteSupportRow)
            }

            Card {
                Text("টুলস", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                listOf(
                    Triple("সমস্যা চেক", Ic.pulse, Screen.Check),
                    Triple("স্পিড টেস্ট", XIc.gauge, Screen.Speed),
                    Triple("রাউটারের ডিভাইস", XIc.devices, Screen.Devices),
                    Triple("WiFi মিটার", Ic.wifi, Screen.Meter),
                    Triple("সেটিং", XIc.tools, Screen.Settings),
                ).forEach { (label, icon, screen) ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { act.go(screen) }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconTile(icon, size = 38)
                        Text(label, Modifier.weight(1f).padding(start = 12.dp), fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
                        Icon(Ic.next, null, tint = Color(0xFF94A3B8))
                    }
                }
            }

            // key restarts the card's own fetch when refresh bumps round.
            key(round) { MyTicketsCard(act) }
            RemoteMenu(act)
            Spacer(Modifier.height(8.dp))
        }
    }
}
