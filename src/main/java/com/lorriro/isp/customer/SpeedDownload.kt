/*
 * Measures download speed by handing timed a number of workers, a time figure and a byte figure,
 * plus callbacks that write the stage text and the live rate into Compose state. Each worker runs
 * downloadOnce, which makes one authenticated GET to the speed endpoint and adds every chunk it
 * reads to the shared AtomicLong until stop() returns true. A 429 reply throws ApiException
 * instead of reading.
 */
package com.lorriro.isp.customer

import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong

/** Multi-thread download. Requests 25 MB per connection on mobile data, 200 MB otherwise. */
internal suspend fun speedDownload(
    mobile: Boolean,
    stage: MutableState<String>,
    live: MutableState<Double>,
    tid: String
): Double {
    val threads = if (mobile) 1 else 4
    // On mobile, 25L shl 20 is 26,214,400 bytes, the same 25 MB that downloadOnce asks for;
    // otherwise Long.MAX_VALUE sets no byte figure.
    val payload = if (mobile) 25L shl 20 else Long.MAX_VALUE
    return timed(threads, 11.0, 1.5, payload,
        { secs -> stage.value = "ডাউনলোড মাপা হচ্ছে… ${bn(secs)} সে." },
        { live.value = it }) { total, stop -> downloadOnce(mobile, tid, total, stop) }
}

private fun downloadOnce(mobile: Boolean, tid: String, total: AtomicLong, stop: () -> Boolean) {
    val mb = if (mobile) 25 else 200
    val url = URL("${Api.base}speed?mb=$mb&t=$tid")
    val c = url.openConnection() as HttpURLConnection
    c.setRequestProperty("Authorization", "Bearer ${Api.token}")
    c.connectTimeout = 8000; c.readTimeout = 10000
    try {
        if (c.responseCode == 429) throw ApiException(429, "একটু আগেই টেস্ট হয়েছে — কয়েক মিনিট পরে আবার চাপুন।")
        val buf = ByteArray(65536)
        c.inputStream.use { ins ->
            while (!stop()) {
                val n = ins.read(buf)
                // read returns -1 at end of stream, so a fully served response ends this
                // connection's loop.
                if (n < 0) break
                total.addAndGet(n.toLong())
            }
        }
    } finally { c.disconnect() }
}
