/*
 * App-wide signals: whether MainActivity is resumed, and the time of the last remote-support
 * request pushed by the office, as Compose state so Root and RemoteScreen react to it.
 */
package com.lorriro.isp.customer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue

object AppEvents {
    @Volatile var foreground = false
    var remoteAsk by mutableLongStateOf(0L)
}
