/*
 * Looks up a host name for an address and treats a purely numeric answer as no name.
 */
package com.lorriro.isp.customer

import java.net.InetAddress

// Reverse-DNS name lookup. A result equal to the IP or made only of digits and dots means no name.
internal suspend fun reverseDnsName(ip: String): String? = runCatching {
	val host = InetAddress.getByName(ip).canonicalHostName
	if (host == null || host == ip || host.matches(Regex("[0-9.]+"))) null else host
}.getOrNull()
