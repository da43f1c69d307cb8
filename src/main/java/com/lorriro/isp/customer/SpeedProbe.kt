/*
 * Measures latency as the fastest of three TCP connect times to the speed server, in milliseconds.
 */
package com.lorriro.isp.customer

import java.net.InetSocketAddress
import java.net.Socket

// speed — latency probe (সার্ভার-কানেক্ট সময়, ৩ বারের মধ্যে সবচেয়ে কম)
suspend fun speedProbe(): Long? {
    val samples = mutableListOf<Long>()
    repeat(3) {
        // A connect that fails or passes the 3-second limit adds no sample.
        runCatching {
            val t0 = System.nanoTime()
            Socket().use { s ->
                s.connect(java.net.URL(Api.base).let { InetSocketAddress(it.host, if (it.port > 0) it.port else it.defaultPort) }, 3000)
            }
            (System.nanoTime() - t0) / 1_000_000
        }.getOrNull()?.let { samples.add(it) }
    }
    // Returns null when all three attempts failed.
    return samples.minOrNull()
}
