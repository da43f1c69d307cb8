/*
 * Keeps three parameterless composable lambdas for status screens: a two-line notice when the
 * phone is not on WiFi, a restart question, and an empty-state icon with text.
 */
package com.lorriro.isp.customer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ExtrasSingletons {
    val noWifiContent: @Composable (() -> Unit) = {
        Text("ফোন এখন WiFi-তে নেই", color = S.warnInk, fontWeight = FontWeight.Bold)
        Text(
            "আপনার বাসার WiFi চালু করে যুক্ত হোন — তারপর এই পাতায় সিগন্যাল দেখাবে।",
            color = S.warnInk, fontSize = 13.5.sp
        )
    }
    val restartPrompt: @Composable (() -> Unit) = {
        Text("এখন চালু করুন। ২ মিনিট পর নেট এসেছে?", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * The icon and text have no layout of their own, so the caller's Row or Column decides how
     * they sit.
     */
    val emptyNotice: @Composable (() -> Unit) = {
        RoundIcon(
            XIc.bell,
            C.brandSoft,
            C.brand,
            44
        )
        Text("এখনো কিছু নেই", color = C.muted, fontSize = 14.sp)
    }

}
