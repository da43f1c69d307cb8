/*
 * Observable remote-session fields shared across screens, so Compose recomposes readers on every
 * change; the defaults (not running, empty text, null gateway and sid, endsAt 0) mean idle.
 */
package com.lorriro.isp.customer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object RemoteState {
    var running by mutableStateOf(false)
    var status by mutableStateOf("")
    var via by mutableStateOf("")
    var gateway by mutableStateOf<String?>(null)
    var endsAt by mutableStateOf(0L)
    var sid by mutableStateOf<String?>(null)
}
