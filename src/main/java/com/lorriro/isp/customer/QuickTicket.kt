/*
 * Opens a quick ticket from the line's reason and laser reading, then shows the server message and
 * opens the new ticket.
 */
package com.lorriro.isp.customer

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// লাইনের কারণ দিয়ে দ্রুত টিকেট খোলে; id পেলে টিকেট স্ক্রিনে যায়
suspend fun quickTicket(line: JSONObject, act: MainActivity, msg: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        val j = Api.post("tickets/quick", mapOf(
            "why" to line.optString("why"),
            "title" to line.optString("why_title"),
            "laser" to line.optJSONObject("laser")?.let { it.optDouble("dbm").toString() },
        ))
        val tid = j.optInt("id")
        msg.value = j.optString("msg")
        // optInt gives 0 for a missing id, so no navigation happens.
        if (tid > 0) act.go(Screen.Ticket(tid))
    } catch (e: ApiException) {
        msg.value = e.message
    } finally { busy.value = false }
}
