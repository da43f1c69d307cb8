/*
 * Starts one ping process per address on the IO dispatcher and gathers the answering addresses
 * into a caller-owned list.
 */
package com.lorriro.isp.customer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runInterruptible

// Pings every IP of the batch in parallel; a ping that fails to run counts as not alive.
private suspend fun CoroutineScope.pingBatch(batch: List<String>, alive: MutableList<String>) {
    batch.map { ip ->
        async(Dispatchers.IO) {
            val ok = runCatching {
                // One echo request with a one-second reply wait.
                val p = ProcessBuilder("ping", "-c", "1", "-W", "1", ip)
                    .redirectErrorStream(true).start()
                // A cancelled wait interrupts waitFor; either way the process and its pipes go.
                try { runInterruptible { p.waitFor() } == 0 } finally { p.destroy() }
            }.getOrDefault(false)
            // Addresses land in completion order, not batch order.
            if (ok) alive.add(ip)
        }
    }.awaitAll()
}
