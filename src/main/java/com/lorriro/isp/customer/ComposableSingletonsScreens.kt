/*
 * Holds fixed composable lambdas as vals on one object, so callers can pass the same lambda
 * instance each time instead of building a new one. They cover Bengali labels, tinted icons and
 * two small content blocks. None takes parameters; what can vary comes from C, Ic and RemoteState.
 * Each receiver type (none, RowScope or ColumnScope) decides which composable slot a lambda can
 * fill, such as a Row-scoped button body.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsScreens {
  internal val userIdLabel: @Composable () -> Unit = {
    Text(text = "ইউজার আইডি (PPPoE)")
  }

  internal val passwordLabel: @Composable () -> Unit = {
    Text(text = "পাসওয়ার্ড")
  }

  internal val rateNoteLabel: @Composable () -> Unit = {
    Text(text = "আরও কিছু বলতে চান (ইচ্ছা হলে)")
  }

  internal val bellIcon: @Composable () -> Unit = {
    Icon(imageVector = Ic.bell, contentDescription = "নোটিফিকেশন", tint = C.ink)
  }

  internal val refreshIcon: @Composable () -> Unit = {
    Icon(imageVector = Ic.refresh, contentDescription = "নতুন করে দেখুন", tint = C.ink)
  }

  internal val callIcon: @Composable () -> Unit = {
    Icon(imageVector = Ic.phone, contentDescription = "কল করুন", tint = C.brand)
  }

  internal val payBillLabel: @Composable RowScope.() -> Unit = {
    Text(text = "বিল দিন", color = Color.White, fontWeight = FontWeight.Bold)
  }

  internal val remoteSupportRow: @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // weight(1f) gives this column all the width the icon leaves free, so the icon ends up at
        // the row's right edge.
        Column(modifier = Modifier.weight(1.0f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = "রিমোট সাপোর্ট", fontSize = 15.sp, fontWeight = FontWeight.Bold)

            // The subtitle is picked from RemoteState.running when this composes: the first text
            // while it is true, the second otherwise.
            Text(text = if (RemoteState.running) "চলছে — দেখতে / বন্ধ করতে চাপুন" else "অফিসের অনুরোধ দেখুন", color = C.muted, fontSize = 12.5.sp)
        }

        // The content description is null because the icon only decorates; the color's top byte is
        // FF, so it is fully opaque.
        Icon(imageVector = Ic.next, contentDescription = null, tint = Color(0xFF94A3B8))
    }
  }

  /**
   * Two stacked texts in okInk: a 14sp bold heading, then a 13.5sp body line.
   */
  internal val idFoundNote: @Composable ColumnScope.() -> Unit = {
    Text(text = "আইডি নিজে থেকে পাওয়া গেছে", color = C.okInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)

    Text(
        text = "আপনি এখন যে লাইনের WiFi-তে আছেন, সেটার আইডি বসানো হলো। শুধু পাসওয়ার্ড দিন।",
      color = C.okInk,
      fontSize = 13.5.sp
    )
  }
}
