/*
 * Marks the feed as seen up to the largest "at" string; an empty list changes nothing.
 */
package com.lorriro.isp.customer

import android.content.Context
import org.json.JSONObject

// সবচেয়ে নতুন "at"-টা seen হিসেবে রাখে
fun updateFeedSeen(all: List<JSONObject>, ctx: Context) {
    val newest = all.maxOfOrNull { it.optString("at") } ?: return
    Seen.set(ctx, newest)
}
