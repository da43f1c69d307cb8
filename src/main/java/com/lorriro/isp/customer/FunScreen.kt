/*
 * The entertainment tab: the provider's links from `fun` (title and sub). Our own pages ("/fun/…"
 * or https on our host) open in WebScreen through WebPages.resolve; any other https link goes to
 * the phone's browser through MainActivity.open.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Loaded fetches "fun" and hands over the reply; its reload callback is not used here.
 */
@Composable
fun FunScreen(act: MainActivity) {
    Column(Modifier.fillMaxSize()) {
        TopBar("বিনোদন")
        Loaded(act, "fun") { d, _ ->
            val arr = d.optJSONArray("items")
            // A missing "items" gives an empty list; arr!! only runs when the range is non-empty,
            // that is when arr is non-null.
            val items = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Card {
                    // The empty note sits inside the card, so the card still shows with no items.
                    if (items.isEmpty()) Text("এখনো কিছু নেই", color = C.muted, fontSize = 14.sp)
                    items.forEach { f ->
                        val url = f.optString("url"); val title = f.optString("title")
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable {
                                val ours = WebPages.resolve(url)
                                if (ours != null) act.go(Screen.Web(ours, title)) else if (url.startsWith("https://")) act.open(url)
                            }.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Every item gets the same play icon, whatever its link.
                            IconTile(Ic.play, size = 40)
                            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                Text(title, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
                                Text(f.optString("sub"), color = C.muted, fontSize = 12.5.sp)
                            }
                            Icon(Ic.next, null, tint = Color(0xFF94A3B8))
                        }
                    }
                }
            }
        }
    }
}
