/*
 * Looks up host names for all addresses at once and returns pairs in input order, as awaitAll
 * keeps launch order.
 */
package com.lorriro.isp.customer

import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeoutOrNull

// Reverse-resolves all IPs concurrently (cap 1500 ms/IP); a name that is missing,
// equals the IP or is itself numeric is reported as null.
private suspend fun CoroutineScope.resolveAll(sorted: List<String>): List<Pair<String, String?>> =
    sorted.map { ip ->
        async(Dispatchers.IO) {
            val name = withTimeoutOrNull(1500) {
                // canonicalHostName gives back the address text when no name is found, which the
                // filter turns into null.
                runCatching { InetAddress.getByName(ip).canonicalHostName }.getOrNull()
                    ?.takeIf { it != ip && !it.matches(Regex("[0-9.]+")) }
            }
            ip to name
        }
    }.awaitAll()
