/*
 * Pings every address in parallel, collecting responders into the shared `alive` list.
 */
package com.lorriro.isp.customer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Ping every address in parallel; the ones that respond are added to `alive`.
internal suspend fun CoroutineScope.pingAll(ips: List<String>, alive: MutableList<String>) {
	// Each ping adds its own address as it finishes, so `alive` follows reply order rather than
	// input order.
	ips.map { ip -> async(Dispatchers.IO) { pingIfAlive(ip, alive) } }.awaitAll()
}
