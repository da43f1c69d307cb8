/*
 * The notices from `feed`, newest first by their "at" time, each with its title, body and date.
 * Once shown, updateFeedSeen stores the newest "at" as seen, which clears the home bell's mark.
 * An empty feed shows the bell with "এখনো কিছু নেই".
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Loaded fetches "feed" and hands over the reply; its reload callback is not used here.
 */
@Composable
fun FeedScreen(act: MainActivity) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        TopBar("নোটিফিকেশন", { act.back() })
        Loaded(act, "feed") { d, _ ->
            val items = remember(d) {
                val arr = d.optJSONArray("items")
                (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }.sortedByDescending { it.optString("at") }
            }
            // Keyed on items, so the seen mark is stored once per loaded list, not on every
            // recomposition.
            LaunchedEffect(items) { updateFeedSeen(items, ctx) }
            if (items.isEmpty()) Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)) { ExtrasSingletons.emptyNotice() }
            else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                items.forEach { f ->
                    Card {
                        Text(f.optString("title"), color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        Text(f.optString("body"), color = C.ink, fontSize = 14.sp, lineHeight = 21.sp)
                        // bnDate reads only the leading date of the time; text that is not a date
                        // is shown unchanged.
                        Text(bnDate(f.optString("at")), color = C.muted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
