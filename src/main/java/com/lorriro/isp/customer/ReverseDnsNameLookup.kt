/*
 * Looks up a host name for an address and treats a purely numeric answer as no name.
 */
package com.lorriro.isp.customer

import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

// Reverse-DNS name lookup. A result equal to the IP or made only of digits and dots means no name.
// The blocking lookup runs outside the caller's job, so a caller's timeout returns without waiting for it.
internal suspend fun reverseDnsName(ip: String): String? = runCatching {
	val host = CoroutineScope(Dispatchers.IO).async { InetAddress.getByName(ip).canonicalHostName }.await()
	if (host == null || host == ip || host.matches(Regex("[0-9.]+"))) null else host
}.getOrNull()
