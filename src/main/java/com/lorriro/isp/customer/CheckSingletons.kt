/*
 * Stores two fixed composable lambdas with a ColumnScope receiver, so a caller can pass them as
 * card content and their texts stack vertically. cardBody says why Android location permission is
 * asked for the WiFi name and nearby networks, and that the other checks still run without it;
 * cardSteps lists three router steps the user can try.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object CheckSingletons {
    /**
     * The second Text is smaller than the first, so it reads as a note under the main reason.
     */
    val cardBody: @Composable (ColumnScope.() -> Unit) = {
        Text(
            "WiFi-র নাম আর আশেপাশের WiFi দেখতে Android লোকেশনের অনুমতি চায়।",
            color = Color(0xFF1E3A8A),
            fontSize = 13.5.sp,
            lineHeight = 21.sp
        )
        Text(
            "শুধু এই চেকের সময় ব্যবহার হয় — আপনি কোথায় যান তা আমরা দেখি না। না দিলেও বাকি চেক চলবে।",
            color = Color(0xFF1E3A8A),
            fontSize = 12.5.sp,
            lineHeight = 20.sp
        )
    }
    /**
     * The three steps are one Text joined with newlines, so they wrap and space as a single block.
     */
    val cardSteps: @Composable (ColumnScope.() -> Unit) = {
        Text(
            "আপনি নিজে যা করে দেখতে পারেন",
            color = C.warnInk,
            fontWeight = FontWeight.Bold
        )
        Text(
            "১. রাউটারের বাতি জ্বলছে কিনা দেখুন\n" +
                "২. রাউটার বন্ধ করে ৩০ সেকেন্ড পর চালু করুন\n" +
                "৩. রাউটারের কাছে গিয়ে আবার চেক করুন",
            color = Color(0xFF422006),
            fontSize = 14.sp,
            lineHeight = 23.sp
        )
    }

}
