/*
 * Runs a server line check, replacing the shown detail on success and showing the error message
 * otherwise.
 */
package com.lorriro.isp.customer

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun checkLine(detail: MutableState<JSONObject>, note: MutableState<String>, checking: MutableState<Boolean>) {
    // Whether the check succeeds or fails, the finally block clears the checking flag.
    try {
        val fresh = Api.post("line/check")
        detail.value = fresh
        note.value = "এইমাত্র চেক করা হলো"
    } catch (e: ApiException) {
        // মূল ভিউটাই রাখো — শুধু এক লাইন নোট দেখাও
        note.value = e.message
    } finally { checking.value = false }
}
