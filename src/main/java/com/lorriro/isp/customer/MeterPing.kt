/*
 * Pings the device's gateway once and returns null when no gateway is found.
 */
package com.lorriro.isp.customer

import android.content.Context

// ping — এক-বারের gateway ping; gateway না পেলে null
suspend fun meterPing(ctx: Context): Double? {
    val gw = gatewayOf(ctx) ?: return null
    return pingOnce(gw)
}
