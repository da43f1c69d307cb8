/*
 * Posts a ticket's star rating and note; success sets the server message and done, failure sets
 * only the error message.
 */
package com.lorriro.isp.customer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun rateTicket(ticket: Int, stars: MutableIntState, note: MutableState<String>,
                       msg: MutableState<String>, done: MutableState<Boolean>) {
    try {
        // Stars are sent as text, so 4 becomes "4".
        val j = Api.post("tickets/$ticket/rate", mapOf("stars" to stars.intValue.toString(), "note" to note.value))
        msg.value = j.optString("msg"); done.value = true
    } catch (e: ApiException) { msg.value = e.message }
}
