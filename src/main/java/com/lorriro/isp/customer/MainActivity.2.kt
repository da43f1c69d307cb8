/*
 * Builds three private pieces of the customer screen's chrome: an update offer banner, a restart
 * bar and the bottom tab bar. The banner re-reads the shared string Updater.state each time it
 * recomposes and hands taps to the caller through onUpdate. The restart bar hands taps to the
 * caller through onRestart. The tab bar holds no state of its own: the caller owns the selected
 * index, passes it in as sel and receives new picks through onPick. RemoteCfg flags can drop two
 * of the tabs.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ───────── Background auto-update offer ───────── */
@Composable private fun UpdateOffer(info: Updater.Info, onUpdate: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(C.brandSoft)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the button leaves, so the button keeps
        // its natural size at the right edge.
        Column(Modifier.weight(1f)) {
            Text("নতুন ভার্সন ${bn(info.name)} এসেছে", color = Color(0xFF3B0764),
                fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The subtitle is picked by matching Updater.state against fixed strings. Any other
            // value falls through to the release notes, or to a fixed line when the notes are
            // empty. maxLines = 2 cuts off long notes.
            Text(
                when (Updater.state) {
                    "downloading" -> "নামানো হচ্ছে… শেষ হলে নিজে ইনস্টল হবে"
                    "installing" -> "ইনস্টল হচ্ছে… অ্যাপ একবার বন্ধ হয়ে নতুনটা খুলবে"
                    "failed" -> "নামানো যায়নি — আবার চেষ্টা করুন"
                    "permission" -> "একবারই: \"Allow from this source / এই উৎস থেকে অনুমতি দিন\" চালু করে ফিরে আসুন — এরপর আপডেট নিজে হবে"
                    "ready" -> "ইনস্টলের পাতায় \"Update\" চাপুন"
                    else -> info.notes.ifEmpty { "আপনার লগইন ও সেটিং থাকবে" }
                },
                color = Color(0xFF5B21B6), fontSize = 12.sp, maxLines = 2
            )
        }
        // The button is disabled only while downloading, so after failed, permission or ready the
        // user can tap again.
        Button(
            onClick = onUpdate,
            enabled = Updater.state != "downloading",
            colors = ButtonDefaults.buttonColors(containerColor = C.brand),
        ) { Text("আপডেট → ✅") }
    }
}

/* ───────── Update-ready restart bar ───────── */
@Composable private fun UpdateBar(onRestart: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(C.brandSoft).height(48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) pushes the restart button to the end. The leading spaces give the text a
        // small inset because the row has no padding.
        Text("  নতুন ভার্সন নামানো হয়েছে", modifier = Modifier.weight(1f), color = Color(0xFF3B0764), fontSize = 14.sp)
        TextButton(onClick = onRestart) { Text("🔄 রিস্টার্ট") }
    }
}

/* ───────── Bottom tabs ───────── */
@Composable private fun BottomTabs(sel: Int, onPick: (Int) -> Unit) {
    // A tab's position in this list is the index sent to onPick and compared with sel. The checks
    // below refer to positions 3 and 4.
    val items = listOf(
        "হোম" to Ic.home,
        "বিল" to Ic.bill,
        "স্ট্যাটাস" to Ic.pulse,
        "বিনোদন" to Ic.play,   // (hidden by entertainment control — same index)
        "সাপোর্ট" to Ic.help     // (can be hidden remotely — same index)
    )
    NavigationBar(
        containerColor = Color.White,
        tonalElevation = 0.dp
    ) {
        // Skipped tabs leave a gap in the numbering rather than renumbering the rest. With "fun"
        // hidden, the last tab still reports 4, not 3.
        items.forEachIndexed { i, (label, icon) ->
            if (i == 3 && RemoteCfg.hidden("fun")) return@forEachIndexed
                    // If sel names a hidden tab, no item is drawn as selected.
                    if (i == 4 && RemoteCfg.hidden("tickets")) return@forEachIndexed
            NavigationBarItem(
                selected = sel == i,
                onClick = { onPick(i) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label, fontSize = 11.5.sp) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = C.brand,
                    selectedTextColor = C.brand,
                    indicatorColor = C.brandSoft,
                    unselectedIconColor = Color(0xFF64748B),
                    unselectedTextColor = Color(0xFF64748B)
                )
            )
        }
    }
}
