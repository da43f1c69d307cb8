/*
 * Measures upload speed the way the download test does, with fewer workers and a shorter time
 * figure. Each uploadOnce POSTs a chunked stream of random bytes, adding each 64 KiB write to the
 * shared counter until stop() is true or 16 MB have gone. The status code is read only after the
 * body is closed.
 */
package com.lorriro.isp.customer

import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random
import java.util.concurrent.atomic.AtomicLong

/** Multi-thread upload of random bytes, up to 16 MB per connection. */
internal suspend fun speedUpload(
    mobile: Boolean,
    stage: MutableState<String>,
    live: MutableState<Double>,
    tid: String
): Double {
    val threads = if (mobile) 1 else 3
    // 10L shl 20 is 10,485,760 bytes for the single mobile worker.
    val payload = if (mobile) 10L shl 20 else Long.MAX_VALUE
    return timed(threads, 8.0, 1.0, payload,
        { secs -> stage.value = "আপলোড মাপা হচ্ছে… ${bn(secs)} সে." },
        { live.value = it }) { total, stop -> uploadOnce(tid, total, stop) }
}

private fun uploadOnce(tid: String, total: AtomicLong, stop: () -> Boolean) {
    val url = URL("${Api.base}speed/up?t=$tid")
    val c = url.openConnection() as HttpURLConnection
    // Chunked streaming lets the body be sent without a Content-Length, because the size depends
    // on when stop() fires.
    c.requestMethod = "POST"; c.doOutput = true; c.setChunkedStreamingMode(65536)
    c.setRequestProperty("Authorization", "Bearer ${Api.token}")
    c.setRequestProperty("Content-Type", "application/octet-stream")
    c.connectTimeout = 8000; c.readTimeout = 10000
    try {
        // One random 64 KiB buffer is filled once and written again on every pass.
        val buf = ByteArray(65536); Random().nextBytes(buf)
        c.outputStream.use { os ->
            var sent = 0L
            // 16L shl 20 is 16,777,216 bytes, which is 256 writes of 65,536 bytes per connection.
            while (!stop() && sent < (16L shl 20)) {
                os.write(buf); total.addAndGet(buf.size.toLong()); sent += buf.size
            }
        }
        // A 429 is seen only after the body has been sent.
        if (c.responseCode == 429) throw ApiException(429, "একটু আগেই টেস্ট হয়েছে — কয়েক মিনিট পরে আবার চাপুন।")
    } finally { c.disconnect() }
}
